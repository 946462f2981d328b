/*
 * Stand-in for the me.leefeng promptlibrary dialog (published only on JitPack, not reachable
 * here): the two members the settings screens call. Those screens never show a prompt, so this
 * stand-in has no show methods; onBackPressed answers whether a back press may go on to the
 * activity, which it may whenever no prompt is open.
 */
package me.leefeng.promptlibrary;

import android.app.Activity;

public class PromptDialog {

    public PromptDialog(Activity activity) {
    }

    /**
     * @return true when no prompt is open over the activity, so the back press is not consumed
     */
    public boolean onBackPressed() {
        return true;
    }
}
