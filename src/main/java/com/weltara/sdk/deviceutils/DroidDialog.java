/*
 * Shows a full-width, centred dialog with no title, built from layout_dialog, that displays text,
 * usually a log file loaded by Builder.readFile. The Builder collects the context, the text and
 * the cancel flags, and its show method builds a DroidDialog, whose constructor wires the close
 * and clear buttons and displays the dialog at once. Static fields share state across instances:
 * the last dialog built, and the log path from the latest readFile call, which the clear button
 * empties.
 */
package com.weltara.sdk.deviceutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.weltara.sdk.mufsdk.R;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 自定义Dialog
 */
public class DroidDialog {
    public Dialog dialog = null;
    /**
     * Set by each constructor and cleared by the close button or by dismiss, so it refers only to
     * the most recent dialog.
     */
    public static Dialog mStaticCurrentDialog;
    public static String mStaticLogFilePath = "";

    /**
     * Any failure while building, such as a missing view id, is swallowed, so the constructor
     * never throws and the dialog may be left unshown.
     */
    public DroidDialog(final Builder builder) {
        try{
        dialog = new Dialog(builder.context);
        mStaticCurrentDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(builder.context).inflate(R.layout.layout_dialog, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starts from the window's current attributes, so only width, height and gravity change.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;//Gravity.CENTER : dialog的中间 BOTTOM，TOP,LEFT,RIGHT,TOP|RIGHT,TOP|LEFT 一样

        dialog.getWindow().setAttributes(params);

            TextView txtViewCloseLog = view.findViewById(R.id.closelogview);
            txtViewCloseLog.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            mStaticCurrentDialog = null;
                        }

                    });

            TextView txtViewDeleteFile = view.findViewById(R.id.deletefile);
            txtViewDeleteFile.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                            // Asks for confirmation on the current activity. On YES the file at
                            // mStaticLogFilePath is truncated to empty, and created first if it is
                            // missing; it is not deleted.
                            new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                                    .setTitle("DELETE")
                                    .setMessage("Are u sure to delete the log file?")
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            File f = new File(mStaticLogFilePath);
                                            try{
                                                if (!f.exists())
                                                    f.createNewFile();
                                                FileWriter writer = new FileWriter(f);
                                                writer.write("");
                                                writer.flush();
                                                writer.close();
                                            }catch(IOException e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }

                            }).create().show();
                            }catch (Throwable t){

                            }
                        }

                    });

        view.findViewById(R.id.topLayout).setBackgroundColor(Color.rgb(230, 230, 230));
        view.findViewById(R.id.bottomLayout).setBackgroundColor(Color.rgb(230, 230, 230));



        TextView txtContent = view.findViewById(R.id.txtContent);
        // Empty or null text hides the view, for example when readFile stored a null exception
        // message.
        if (TextUtils.isEmpty(builder.content)) {
            txtContent.setVisibility(View.GONE);
        } else {
            txtContent.setVisibility(View.VISIBLE);
            txtContent.setText(builder.content);
        }

        dialog.setCancelable(builder.isCancelable);
        dialog.setCanceledOnTouchOutside(builder.isCancelableTouchOutside);
        dialog.show();
    }catch (Throwable t){
    }
    }

    public void dismiss()
    {
        if( dialog != null )
        {
            dialog.dismiss();
        }
        mStaticCurrentDialog = null;
    }

    public static class Builder {
        private Context context;
        private boolean isCancelableTouchOutside;
        private boolean isCancelable;
        private String content;

        /**
         * Defaults: the back button can cancel, touches outside cannot, and placeholder text is
         * shown until content or readFile replaces it.
         */
        public Builder(Context context) {
            isCancelableTouchOutside = false;
            isCancelable = true;
            content = "Content Description";
            this.context = context;
        }

        public DroidDialog show() {
            return new DroidDialog(this);
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder readFile(String logPath)
        {
            // Stored statically, so the clear button of any dialog acts on the path from the most
            // recent readFile call.
            mStaticLogFilePath = logPath;

            File file = new File(logPath);
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                int linecount = 0;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                    linecount++;
                }
                br.close();


                // Pads the text to at least 31 lines. A 10-line file gets 21 extra newlines and
                // ends with linecount at 31; a file of 31 or more lines is left as it is.
                if( linecount <= 30)
                {
                    while( linecount <= 30 )
                    {
                        text.append('\n');
                        linecount++;
                    }
                }


                content = text.toString();
            }
            catch (IOException e) {
                // On a read failure, such as a missing file, the exception message is shown in
                // place of the log.
                content = e.getMessage();
            }


            return this;
        }

        /**
         * The first flag controls the back button and the second controls touches outside;
         * InstallEasyShowLog passes false for both.
         */
        public Builder cancelable(boolean cancelable, boolean cancelableTouchOutside) {
            isCancelable = cancelable;
            isCancelableTouchOutside = cancelableTouchOutside;
            return this;
        }
    }

}
