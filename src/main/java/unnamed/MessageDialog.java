/*
 * Each instance shows one Alert that waits for a command. It then returns the display to its next
 * screen and, for questions, reports the answer to GameScreen.onAnswer with the dialog's type. The
 * static back remembers where the dialog on screen returns, so a dialog opened over it returns
 * there too rather than to the alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Alerts on GameUtils.display: a message with OK, or a 是/否 question to the screen. */
public final class MessageDialog implements CommandListener {

    /** Where the last dialog returns: where a dialog shown over a dialog returns too. */
    private static Displayable back;
    private Displayable next;
    private GameScreen screen;
    private int type;
    private Command yes;

    public final void show(String title, String text, Displayable next) {
        open(title, text, next, new Command("确定", Command.OK, 1), null);
    }

    public final void show(String title, String text, GameScreen screen, int type) {
        this.screen = screen;
        this.type = type;
        open(title, text, screen, new Command("是", Command.OK, 1),
                new Command("否", Command.CANCEL, 1));
    }

    public final void error(String title, String text) {
        show(title, text, current());
    }

    public final void info(String title, String text) {
        show(title, text, current());
    }

    private Displayable current() {
        Displayable cur = GameUtils.display.getCurrent();
        // When an alert is current, back is used instead, so the new dialog returns past the alert
        // to that alert's destination.
        return cur instanceof Alert ? back : cur;
    }

    private void open(String title, String text, Displayable next, Command ok, Command no) {
        this.next = next;
        back = next;
        yes = ok;
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(ok);
        if (no != null) {
            alert.addCommand(no);
        }
        alert.setCommandListener(this);
        GameUtils.display.setCurrent(alert);
    }

    public final void commandAction(Command c, Displayable d) {
        // The return happens before onAnswer, so the screen is current again when the answer acts.
        // Yes means the OK command was chosen. Plain messages have no screen and report nothing.
        GameUtils.display.setCurrent(next);
        if (screen != null) {
            screen.onAnswer(type, c == yes);
        }
    }
}
