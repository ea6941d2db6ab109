/*
 * Two string fields named after the stored keys, so a JSON mapper fills them by name.
 */
package model;

/** The tuning settings left by the previous app version, as Flutter reads them. */
public class TuningConfig {
    public String custom_tuning;
    public String sort_list;
}
