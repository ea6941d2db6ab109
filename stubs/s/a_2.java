// Stand-in for a dialog library that no registry serves: a Dialog with a title, a message and two
// buttons. Each chained setter applies what it is given and returns this.
package s;

import android.content.Context;
import android.app.Dialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class a_2 extends Dialog {
    private final TextView title;
    private final TextView message;
    private final Button left;
    private final Button right;

    public a_2(Context context) {
        super(context);

        title = new TextView(context);
        message = new TextView(context);
        left = new Button(context);
        right = new Button(context);

        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(right, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 48, 48, 24);
        content.addView(title);
        content.addView(message);
        content.addView(buttons);
        setContentView(content);
    }

    /** The title's typeface style, such as Typeface.BOLD. */
    public a_2 r(int style) {
        title.setTypeface(Typeface.DEFAULT, style);
        return this;
    }

    /** The left and right buttons' texts. */
    public a_2 i(String leftText, String rightText) {
        left.setText(leftText);
        right.setText(rightText);
        return this;
    }

    /** The left and right buttons' text colours. */
    public a_2 j(int leftColor, int rightColor) {
        left.setTextColor(leftColor);
        right.setTextColor(rightColor);
        return this;
    }

    public a_2 q(float titleSize) {
        title.setTextSize(titleSize);
        return this;
    }

    public a_2 o(String titleText) {
        title.setText(titleText);
        return this;
    }

    public a_2 p(int titleColor) {
        title.setTextColor(titleColor);
        return this;
    }

    public a_2 m(float messageSize) {
        message.setTextSize(messageSize);
        return this;
    }

    public a_2 l(int messageGravity) {
        message.setGravity(messageGravity);
        return this;
    }

    public a_2 k(String messageText) {
        message.setText(messageText);
        return this;
    }

    /** The left and right buttons' actions. */
    public a_2 n(Runnable leftAction, Runnable rightAction) {
        left.setOnClickListener(v -> leftAction.run());
        right.setOnClickListener(v -> rightAction.run());
        return this;
    }
}
