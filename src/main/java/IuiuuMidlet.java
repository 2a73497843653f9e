/*
 * Runs the game MIDlet. It keeps a BattleCanvas on the display and, on request, swaps in one LCDUI
 * screen at a time: a text box, a registration form, a role-deletion form, a player-search form or
 * a chat-server login form. Each show method builds or reuses its screen, registers this object as
 * the CommandListener, and makes the screen current. commandAction finds the source screen by
 * reference, validates the input, and passes it to the game through sendRequest, sendMessage or
 * connection.send. It then returns to the canvas, usually through dispatchAction with the
 * pendingAction saved when the screen opened. The register and delete forms share the
 * passwordField and emailField references, and all error messages go through one Alert.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class IuiuuMidlet extends MIDlet implements CommandListener {
    protected BattleCanvas game;
    protected Display display;
    /**
     * Self reference set in the constructor; exitApp calls notifyDestroyed through it and then
     * clears it.
     */
    private IuiuuMidlet instance;
    private TextBox inputBox;
    /**
     * Buffer owned by the caller of showTextBox; on OK its contents are replaced in place, so the
     * caller reads the result from the same object it passed in.
     */
    private StringBuffer inputBuffer;
    private int maxLength;
    private int minLength;
    /**
     * When true, validateLength counts the text box input in UTF-8 bytes rather than in
     * characters.
     */
    private boolean byteMode;
    private Alert errorAlert;
    /**
     * Screen that errorAlert goes back to when its command fires; showError sets it on every call.
     */
    private Displayable returnScreen;
    /**
     * Action code handed back to the canvas when the current screen closes; showTextBox,
     * showSearchForm and showLoginForm set it, and commandAction treats codes 8 and 11 specially.
     */
    private int pendingAction;

    private Form registerForm;
    private TextField accountField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField emailField;

    /**
     * Index 0 is the form title and 1 to 4 are field labels; showDeleteForm also reuses index 2
     * for its password field.
     */
    private String[] registerLabels = {
        "账号注册", "账号(4-20位)", "密码(4-20位)", "确认密码", "邮箱"
    };

    private Form deleteForm;
    private String[] deleteLabels = {"角色删除", "注册时的邮箱"};

    private Form searchForm;
    private ChoiceGroup searchModeGroup;
    private ChoiceGroup genderGroup;
    private TextField nameField;
    /**
     * Row 0 fills the search-mode group and row 1 the gender group; commandAction sends the
     * selected indexes as bytes.
     */
    private String[][] searchOptions = {
        {"按性别查找", "按玩家名称查找"},
        {"男", "女", "所有"}
    };
    /**
     * The search form is built once and reused, so the mode, gender and name entries carry over
     * between openings.
     */
    private boolean searchBuilt = false;

    private Form loginForm;
    private TextField loginAccountField;
    private TextField loginPasswordField;
    private ChoiceGroup serverGroup;
    /**
     * The selected index is sent as a byte in the login packet.
     */
    private String[] serverNames = {"PC网游服务器", "手机宠物服务器"};

    public IuiuuMidlet() {
        instance = this;
        game = new BattleCanvas(this);
        display = Display.getDisplay(this);
    }

    public final void exitApp() {
        instance.notifyDestroyed();
        instance = null;
    }

    protected final void startApp() throws MIDletStateChangeException {
        // Puts the canvas back on screen on every start or resume.
        display.setCurrent(game);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean b) throws MIDletStateChangeException {
    }

    /**
     * Stores every argument in fields, because commandAction needs them only after the user
     * confirms or cancels.
     */
    public final void showTextBox(String title, StringBuffer buffer, int maxLen, int minLen, int inputMode, boolean byteLength, int action) {
        pendingAction = action;
        inputBuffer = buffer;
        maxLength = maxLen;
        minLength = minLen;
        byteMode = byteLength;

        // The first call creates the box and its OK and Cancel commands; later calls reconfigure
        // the same instance.
        if (inputBox == null) {
            inputBox = new TextBox(title, buffer.toString(), maxLen, inputMode);
            inputBox.addCommand(new Command("确定", Command.OK, 1));
            inputBox.addCommand(new Command("取消", Command.CANCEL, 1));
            inputBox.setCommandListener(this);
        } else {
            inputBox.setTitle(title);
            // Constraints are changed only when they differ, and any exception from setConstraints
            // is caught so the box still opens.
            if (inputBox.getConstraints() != inputMode) {
                try {
                    inputBox.setConstraints(inputMode);
                } catch (Exception e) {
                }
            }
            inputBox.setMaxSize(maxLen);
            // Set last, so the text is checked against this call's size and constraints.
            inputBox.setString(buffer.toString());
        }
        display.setCurrent(inputBox);
    }

    /**
     * Builds a fresh form on each call, so no earlier input remains; account and password take up
     * to 20 characters and email up to 255.
     */
    public final void showRegisterForm() {
        accountField = new TextField(registerLabels[1], null, 20, TextField.ANY);
        passwordField = new TextField(registerLabels[2], null, 20, TextField.PASSWORD);
        confirmField = new TextField(registerLabels[3], null, 20, TextField.PASSWORD);
        emailField = new TextField(registerLabels[4], null, 255, TextField.EMAILADDR);
        registerForm = new Form(registerLabels[0]);
        registerForm.append(accountField);
        registerForm.append(passwordField);
        registerForm.append(confirmField);
        registerForm.append(emailField);
        registerForm.addCommand(new Command("注册", Command.OK, 1));
        registerForm.addCommand(new Command("取消", Command.CANCEL, 1));
        registerForm.setCommandListener(this);
        display.setCurrent(registerForm);
    }

    public final void showDeleteForm() {
        // Overwrites the shared emailField and passwordField references, so commandAction reads
        // these two fields while the delete form is open.
        emailField = new TextField(deleteLabels[1], null, 255, TextField.EMAILADDR);
        passwordField = new TextField(registerLabels[2], null, 20, TextField.PASSWORD);
        deleteForm = new Form(deleteLabels[0]);
        deleteForm.append(passwordField);
        deleteForm.append(emailField);
        deleteForm.addCommand(new Command("确认删除", Command.OK, 1));
        deleteForm.addCommand(new Command("取消", Command.CANCEL, 1));
        deleteForm.setCommandListener(this);
        display.setCurrent(deleteForm);
    }

    /**
     * searchType selects the mode (0 gender, 1 name) each time, replacing whatever the user chose
     * before.
     */
    public final void showSearchForm(int searchType, int action) {
        pendingAction = action;
        if (!searchBuilt) {
            searchForm = new Form("查找玩家信息");
            searchModeGroup = new ChoiceGroup("选择查找方式", Choice.EXCLUSIVE, searchOptions[0], null);
            searchForm.append(searchModeGroup);
            genderGroup = new ChoiceGroup("性别", Choice.EXCLUSIVE, searchOptions[1], null);
            // On first build the gender defaults to index 2, the option covering all players.
            genderGroup.setSelectedIndex(2, true);
            searchForm.append(genderGroup);
            nameField = new TextField("玩家名称 ", null, 16, TextField.ANY);
            searchForm.append(nameField);
            searchForm.addCommand(new Command("返回", Command.BACK, 1));
            searchForm.addCommand(new Command("查找", Command.OK, 1));
            searchForm.setCommandListener(this);
            searchBuilt = true;
        }
        searchModeGroup.setSelectedIndex(searchType, true);
        display.setCurrent(searchForm);
    }

    /**
     * Rebuilt on every call, so the account and password fields start empty.
     */
    public final void showLoginForm(int action) {
        pendingAction = action;
        loginForm = new Form("登录外部聊天服务器");
        loginAccountField = new TextField("帐号：", null, 16, TextField.ANY);
        loginForm.append(loginAccountField);
        loginPasswordField = new TextField("密码：", null, 16, TextField.PASSWORD);
        loginForm.append(loginPasswordField);
        serverGroup = new ChoiceGroup("选择服务器", Choice.EXCLUSIVE, serverNames, null);
        loginForm.append(serverGroup);
        loginForm.addCommand(new Command("返回", Command.BACK, 1));
        loginForm.addCommand(new Command("登录", Command.OK, 1));
        loginForm.setCommandListener(this);
        display.setCurrent(loginForm);
    }

    /**
     * Identifies the source screen by reference; a screen that matches no branch is ignored.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        if (screen == registerForm) {
            if (cmd.getCommandType() == Command.OK) {
                // Checks run in this order: account length, password match, password length, email
                // with an '@'. The first failure shows an alert that returns to the form, and
                // stops. Lengths count UTF-8 bytes, so "abc" fails and "abcd" passes.
                if (!validateLength(accountField.getString(), 4, 20, true, "账号", registerForm)) {
                    return;
                }
                if (!passwordField.getString().equals(confirmField.getString())) {
                    showError("两次输入的密码不相同", registerForm);
                    return;
                }
                if (!validateLength(passwordField.getString(), 4, 20, true, "密码", registerForm)) {
                    return;
                }
                if (emailField.getString() == null || emailField.getString().equals("") || emailField.getString().indexOf("@") < 0) {
                    showError("邮箱未输入或者格式不正确", registerForm);
                    return;
                }
                // Values are copied before clearRegisterForm drops the field references; request
                // code 1 carries account, password and email.
                String[] data = new String[]{accountField.getString(), passwordField.getString(), emailField.getString()};
                clearRegisterForm();
                game.sendRequest(1, data);
                display.setCurrent(game);
                return;
            } else {
                // Cancel returns the canvas to login, then clears the form.
                game.enterLogin();
                display.setCurrent(game);
                clearRegisterForm();
            }
        } else if (screen == deleteForm) {
            if (cmd.getCommandType() == Command.OK) {
                if (!validateLength(passwordField.getString(), 4, 20, true, "密码", deleteForm)) {
                    return;
                }
                if (emailField.getString() == null || emailField.getString().equals("") || emailField.getString().indexOf("@") < 0) {
                    showError("邮箱未输入或者格式不正确", deleteForm);
                    return;
                }
                // Request code 5 carries password then email, copied before the form is cleared.
                String[] data = new String[]{passwordField.getString(), emailField.getString()};
                clearDeleteForm();
                game.sendRequest(5, data);
                display.setCurrent(game);
                return;
            } else {
                // Cancel resets the canvas's nearby players to game.players.
                game.setNearbyPlayers(game.players);
                display.setCurrent(game);
                clearDeleteForm();
            }
        } else if (screen == errorAlert) {
            // The alert's command returns to whichever screen showError recorded.
            display.setCurrent(returnScreen);
        } else if (screen == inputBox) {
            // OK validates against the limits stored by showTextBox; a failure leaves the user on
            // the alert, which returns to the box. Cancel skips validation and the buffer update
            // but still runs the action handling below.
            if (cmd.getCommandType() == Command.OK) {
                if (!validateLength(inputBox.getString(), minLength, maxLength, byteMode, "", inputBox)) {
                    return;
                }
                // The buffer is cleared and refilled rather than replaced, so the caller's
                // reference sees the new text.
                inputBuffer.delete(0, inputBuffer.length());
                inputBuffer.append(inputBox.getString());
                // Action 11 also sends the text as a chat message to game.chatFriendId.
                if (pendingAction == 11) {
                    game.sendMessage(game.chatFriendId, inputBox.getString());
                }
            }
            // Action 8 bypasses dispatchAction: when screenState is 9 it sends packet 4134 with
            // bytes 1 and 2 and the box text, on OK or Cancel, then sets inputMode to 8. Send
            // exceptions are ignored.
            if (pendingAction == 8) {
                if (game.screenState == 9) {
                    try {
                        game.connection.send(new Snapshot((short) 4134, BinaryEncoder.encodeTwoBytesAndString((byte) 1, (byte) 2, inputBox.getString())));
                    } catch (Exception e) {
                    }
                }
                game.inputMode = 8;
            } else {
                game.dispatchAction(pendingAction);
            }
            display.setCurrent(game);
            return;
        } else if (screen == searchForm) {
            if (cmd.getCommandType() == Command.OK) {
                // Selected indexes are sent as bytes; the name must be 1 to 16 UTF-8 bytes only in
                // mode 1, searching by name.
                byte searchType = (byte) searchModeGroup.getSelectedIndex();
                byte gender = (byte) genderGroup.getSelectedIndex();
                String name = nameField.getString();
                if (searchType == 1 && !validateLength(name, 1, 16, true, "", searchForm)) {
                    return;
                }
                try {
                    game.connection.send(new Snapshot((short) 4134, BinaryEncoder.encodeTwoBytesAndString(searchType, gender, name)));
                } catch (Exception e) {
                }
            }
            // Both Back and OK hand pendingAction to the canvas; Back sends nothing.
            game.inputMode = pendingAction;
            game.dispatchAction(pendingAction);
            display.setCurrent(game);
            return;
        } else if (screen == loginForm) {
            // Sends packet 12320 with account, password and server index, with no length check;
            // send exceptions are ignored.
            if (cmd.getCommandType() == Command.OK) {
                String account = loginAccountField.getString();
                String password = loginPasswordField.getString();
                byte server = (byte) serverGroup.getSelectedIndex();
                try {
                    game.connection.send(new Snapshot((short) 12320, BinaryEncoder.encodeTwoStringsAndByte(account, password, server)));
                } catch (Exception e) {
                }
            }
            game.inputMode = pendingAction;
            game.dispatchAction(pendingAction);
            display.setCurrent(game);
            return;
        }
    }

    /**
     * Drops every reference so the next showRegisterForm starts fresh and commandAction no longer
     * matches the old form; registerForm must be non-null when this runs.
     */
    public final void clearRegisterForm() {
        registerForm.deleteAll();
        accountField = null;
        passwordField = null;
        confirmField = null;
        emailField = null;
        registerForm = null;
    }

    /**
     * Requires a non-null deleteForm; clears the form, emailField and deleteForm.
     */
    public final void clearDeleteForm() {
        deleteForm.deleteAll();
        emailField = null;
        deleteForm = null;
    }

    /**
     * Returns true when the length is between minLen and maxLen, both inclusive. text must be
     * non-null because getBytes is called on it. Example with limits 4 to 20: "你好" is 6 UTF-8
     * bytes and passes in byte mode, but is 2 characters and fails in character mode. On failure
     * it shows an alert that returns to screen, with prefix at the start of the message.
     */
    public final boolean validateLength(String text, int minLen, int maxLen, boolean useByteLen, String prefix, Displayable screen) {
        byte[] bytes = null;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // without UTF-8, fall back to counting characters
            useByteLen = false;
        }
        if (useByteLen) {
            if (bytes.length < minLen || bytes.length > maxLen) {
                showError(prefix + "最小长度不能低于" + minLen + "位,大于" + maxLen + "位,中文为2位", screen);
                return false;
            }
            return true;
        } else {
            if (text.length() < minLen || text.length() > maxLen) {
                showError(prefix + "最小长度不能低于" + minLen + "位,大于" + maxLen + "位,中文为1位", screen);
                return false;
            }
            return true;
        }
    }

    /**
     * Reuses one Alert; later calls change only its message and the return screen.
     */
    public final void showError(String msg, Displayable returnTo) {
        returnScreen = returnTo;
        if (errorAlert == null) {
            errorAlert = new Alert("错误");
            errorAlert.setString(msg);
            errorAlert.setCommandListener(this);
            errorAlert.addCommand(new Command("确定", Command.OK, 1));
        } else {
            errorAlert.setString(msg);
        }
        display.setCurrent(errorAlert);
    }
}
