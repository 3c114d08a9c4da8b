/*
 * Provides a Swing tab that loads the license server's configuration text from the server, lets
 * the user edit it in a styled text pane with live highlighting, and sends it back. The inner
 * HighlightFilter sits on the pane's document, so every insert, replace and remove first changes
 * the text with plain black attributes and then recolours the affected lines. Lines starting with
 * '#' turn green, and lines starting with a known key or key prefix get the key in bold blue. The
 * field ConfigFile holds the last loaded or submitted text; getConfigfile fills it and
 * setConfigfile shows it, which also lets Cancel discard edits. Saving runs on a background thread
 * and, if the server answers true, shows a confirmation dialog for a RestartServer object on the
 * event thread.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Tab for viewing and editing the license server configuration file.
 */
public class JConfigFile extends javax.swing.JPanel implements LicserverGUITab
{

    public JConfigFile()
    {
        initComponents();

        StyledDocument styledDoc = jConfigFileArea.getStyledDocument();
        // The filter can only be installed on an AbstractDocument; with any other document type
        // the pane works without highlighting.
        if (styledDoc instanceof AbstractDocument)
        {
            AbstractDocument doc = (AbstractDocument) styledDoc;
            doc.setDocumentFilter(new HighlightFilter());
        }
    }

    /**
     * 
     * @param o
     * @param arg                  Argument
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // Only notifications from JLoginPane trigger a reload; updates from any other Observable,
        // and the arg value, are ignored.
        if (o instanceof JLoginPane)
        {
            getConfigfile();
        }
    }

    /**
     * Document filter that highlights comments and keywords of the config file
     */
    public class HighlightFilter extends DocumentFilter
    {

        /**
         * Each style is applied with replace=true, so it fully overwrites the range's earlier
         * character attributes: comment is dark green, keyword is bold blue, normal is plain
         * black.
         */
        private SimpleAttributeSet comment, keyword, normal;
        /**
         * Keys matched as a whole; only the key's own characters are highlighted, never the value
         * after it.
         */
        private String[] fullTokens = new String[]
        {
            "TCP_LISTEN_PORT", "HAL_SERVER1", "HAL_SERVER2", "HAL_SERVER3", "LOG_FILE", "LOG_FORMAT",
            "LOG_EXCLUDE", "MIN_USER_REMOVE_TIME", "LICENSE_FILE", "USAGE_DATABASE",
            "USAGE_LEVEL", "REMOTE_ACCESS_PASSWORD", "FAST_QUEUE", "LOGFILE_ROTATE_INTERVAL",
            "__START_LICENSE__", "__END_LICENSE__"
        };
        /**
         * Key prefixes that continue with a suffix of the user's choice; the highlight runs past
         * the prefix up to the '=' or the first space, so the suffix is coloured too.
         */
        private String[] notFinishedTokens = new String[]
        {
            "ALLOW_IPADDR_", "DENY_IPADDR_", "ALLOW_HOST_", "DENY_HOST_", "ALLOW_USER_", "DENY_USER_",
            "ALLOW_BORROW_IPADDR_", "DENY_BORROW_IPADDR_", "ALLOW_BORROW_HOST_", "DENY_BORROW_HOST_",
            "ALLOW_BORROW_USER_", "DENY_BORROW_USER_", "LIMIT_USER_", "LIMIT_HOST_", "LIMIT_IPADDR_",
            "RESERVE_USER_", "RESERVE_HOST_", "RESERVE_IPADDR_", "BORROW_LIMIT_COUNT_", "BORROW_LIMIT_HOURS_"
        };

        /**
         * Constructor, creates the attribute sets used for highlighting
         */
        public HighlightFilter()
        {
            comment = new SimpleAttributeSet();
            comment.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.FALSE);
            comment.addAttribute(StyleConstants.CharacterConstants.Italic, Boolean.FALSE);
            comment.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.green.darker());

            keyword = new SimpleAttributeSet();
            keyword.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
            keyword.addAttribute(StyleConstants.CharacterConstants.Italic, Boolean.FALSE);
            keyword.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.blue);

            normal = new SimpleAttributeSet();
            normal.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.FALSE);
            normal.addAttribute(StyleConstants.CharacterConstants.Italic, Boolean.FALSE);
            normal.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.black);
        }

        /**
         * Sets attributes for the desired tokens
         *
         * @param fb
         * @param line
         * @param token                String which matches template
         * @param bIsFullToken         Highlight only the token itself instead of up to '=' or ' '
         * @param start                Document offset of the line
         * @return                     true if the line starts with the token
         */
        private boolean TokenAttributes(DocumentFilter.FilterBypass fb, String line, String token, boolean bIsFullToken, int start)
        {
            // The match uses the trimmed line, but the highlight below starts at the line's
            // offset, so leading whitespace falls inside the coloured range.
            if (line.trim().startsWith(token))
            {
                int stop = -1;
                try
                {
                    // The text is read only up to the end of this line, so the search cannot reach
                    // the next line. A '=' after the line start wins; otherwise the first space is
                    // used, and if neither exists the result is negative. Example: line
                    // "LIMIT_USER_x=2" at offset 40 has '=' at 52, so stop is 12 and
                    // "LIMIT_USER_x" becomes bold blue.
                    stop = (fb.getDocument().getText(0, start + line.length()).indexOf('=', start) > start) ? fb.getDocument().getText(0, start + line.length()).indexOf('=', start) - start : fb.getDocument().getText(0, start + line.length()).indexOf(' ', start) - start;
                }
                catch (BadLocationException ex)
                {
                    // On a read failure stop stays -1, so the fallback below colours just the
                    // token.
                    Logger.getLogger(JConfigFile.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Full tokens always use the token length; prefixes fall back to it when no '=' or
                // space follows.
                if (stop < 0 || bIsFullToken)
                {
                    stop = token.length();
                }
                ((StyledDocument) fb.getDocument()).setCharacterAttributes(start, stop, keyword, true);
                // Returning true lets SetAttributes stop scanning the current token list for this
                // line.
                return true;
            }
            return false;
        }

        /**
         * Sets attributes for each token in text area
         *
         * @param fb
         * @param offset               Int value
         * @param text                 Text
         */
        private void SetAttributes(DocumentFilter.FilterBypass fb, int offset, String text)
        {
            // start tracks the document offset of each line, treating the lines of text as lying
            // one after another from offset.
            int start = offset;
            // split text into lines
            String[] lines = text.split("\n");
            for (String line : lines)
            {
                // set attribute for keywords
                if (!line.trim().startsWith("#"))
                {
                    // A match here ends only this loop; the prefix list below is still scanned for
                    // the same line.
                    for (String token : fullTokens)
                    {
                        if (TokenAttributes(fb, line, token, true, start))
                        {
                            break;
                        }
                    }
                    for (String token : notFinishedTokens)
                    {
                        if (TokenAttributes(fb, line, token, false, start))
                        {
                            break;
                        }
                    }
                }
                else // set attribute for comment
                {
                    ((StyledDocument) fb.getDocument()).setCharacterAttributes(start, line.length(), comment, true);
                }
                // The +1 skips the '\n' removed by split. Example: text "A\n#b" at offset 10 puts
                // "A" at 10 and "#b" at 12, which is coloured green over 2 characters.
                start += line.length() + 1;
            }
        }

        // overide methods
        /**
         * Method to insert attributes
         *
         * @param fb
         * @param offset         Int value
         * @param text           Text
         * @param attr           Attribute
         * @model                Sets attributes in model
         */
        @Override
        public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
        {
            // The caller's attributes are ignored, so text always enters plain and no earlier
            // styling at the insertion point carries into it; SetAttributes then colours only the
            // inserted lines, taking the insertion offset as the first line's start.
            fb.insertString(offset, text, normal);
            SetAttributes(fb, offset, text);
        }

        /**
         * Re-highlights the document from the start of the line containing offset to its end
         *
         * @param fb          FilterBypass
         * @param offset      Int value
         * @param length      Int value
         * @model             Makes changes to the model
         */
        public void replace_remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
        {
            // lastIndexOf returns -1 when no newline precedes offset, so the increment gives 0,
            // the document start. Example: in "AB\nCD" with offset 4 the text before is "AB\nC",
            // the newline is at 2 and start becomes 3.
            int start = fb.getDocument().getText(0, offset).lastIndexOf("\n");
            start++;
            // The length argument is overwritten, and everything from that line start to the
            // document end is reset to normal and highlighted again, since an edit can join or
            // split lines and move later ones. In the example above, length is 5 - 3 = 2.
            length = fb.getDocument().getLength() - start;
            ((StyledDocument) fb.getDocument()).setCharacterAttributes(start, length, normal, true);
            SetAttributes(fb, start, fb.getDocument().getText(start, length));
        }

        /**
         * Replace method
         *
         * @param fb          FilterBypass
         * @param offset      Int value
         * @param length      Int value
         * @param text        Text
         * @param attr        Attribute
         * @model             Makes changes to the model
         */
        @Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException
        {
            // Replacement text goes in plain before re-highlighting; the length handed on is not
            // used by replace_remove.
            fb.replace(offset, length, text, normal);
            replace_remove(fb, offset, text.length());
        }

        /**
         * Remove method
         *
         * @param fb          FilterBypass
         * @param offset      Int value
         * @param length      Int value
         * @model             Makes changes to the model
         */
        @Override
        public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
        {
            // The removal happens first so replace_remove reads the shortened document; the passed
            // length is not used.
            fb.remove(offset, length);
            replace_remove(fb, offset, length);
        }
    }

    /**
     * Builds the editor inside a scroll pane, plus a row above it with the description label and
     * the Save, Cancel and Refresh buttons, all texts taken from ApplicationResourcesBundle.
     */
    private void initComponents()
    {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jConfigFileArea = new javax.swing.JTextPane();
        jDescriptionLabel = new javax.swing.JLabel();
        jRefreshButton = new javax.swing.JButton();
        jCancelButton = new javax.swing.JButton();
        jSaveButton = new javax.swing.JButton();

        jScrollPane1.setViewportView(jConfigFileArea);

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.configFile.desc"));

        jRefreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        jRefreshButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jRefreshButtonActionPerformed(evt);
            }
        });

        jCancelButton.setText(ApplicationResourcesBundle.getText("button.cancel"));
        jCancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCancelButtonActionPerformed(evt);
            }
        });

        jSaveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        jSaveButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jSaveButtonActionPerformed(evt);
            }
        });

        // The inner panel stretches the scroll pane with 10-pixel margins and right-aligns the
        // three 88-pixel buttons after a flexible gap; the vertical group puts the button row
        // above the editor.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addGap(10, 10, 10).addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 869, Short.MAX_VALUE).addGap(10, 10, 10)).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(jDescriptionLabel).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 274, Short.MAX_VALUE).addComponent(jSaveButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jCancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(jRefreshButton, javax.swing.GroupLayout.PREFERRED_SIZE, 88, javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(jDescriptionLabel).addComponent(jRefreshButton).addComponent(jCancelButton).addComponent(jSaveButton)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 347, Short.MAX_VALUE).addContainerGap()));

        // The outer layout lets jPanel1 fill this tab in both directions.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    }

    /**
     * Action listener for cancel button
     *
     * @param evt
     */
    private void jCancelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCancelButtonActionPerformed
    {
        // Cancel fetches nothing from the server: it redisplays the stored ConfigFile, dropping
        // unsaved edits.
        setConfigfile();
    }//GEN-LAST:event_jCancelButtonActionPerformed

    @Override
    public void Refresh()
    {
        // When logged out, login is started with a null callback, so nothing here reloads after
        // logging in; a reload then depends on update receiving a JLoginPane notification.
        if (JLoginPane.getInstance().isLogIn())
        {
            getConfigfile();
        }
        else
        {
            JLoginPane.getInstance().login(null);
        }
    }

    /**
     * Action listener for refresh button
     *
     * @param evt
     */
    private void jRefreshButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        Refresh();
    }

    /**
     * Action listener for saving button
     *
     * @param evt
     */
    private void jSaveButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        // The HTTP round trip runs on a new thread so the Swing event thread is not held while the
        // server answers.
        new Thread(new Runnable()
        {
            public void run()
            {
                Gson gson = new Gson();
                // Windows line endings become '\n' before sending, and the text is stored in
                // ConfigFile before the server answers, so a later Cancel shows the submitted text
                // whatever the outcome.
                ConfigFile = jConfigFileArea.getText().replaceAll("\r\n", "\n");

                // The text is JSON-encoded as a string and sent as the message parameter of the
                // SetConfigFile call; the response is parsed as a Boolean and only true continues.
                if (gson.fromJson(HttpPage.get(BrowserWindow.getServerAddress() + "?json=SetConfigFile", "message=" + gson.toJson(ConfigFile)), Boolean.class))
                {
                    // The dialog is created on the event thread because this code runs on the
                    // worker thread.
                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            LicenseServerControl.showConfirmationDialog(new RestartServer());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the stored config file text in the editor
     */
    private void setConfigfile()
    {
        // Clears the paragraph attributes at the start of the document before the new text is put
        // in.
        jConfigFileArea.getStyledDocument().setParagraphAttributes(0, 0, new SimpleAttributeSet(), true);
        // setText changes the document, so the HighlightFilter recolours the whole text as it goes
        // in.
        jConfigFileArea.setText(ConfigFile);
        // Moving the caret to 0 shows the top of the file.
        jConfigFileArea.setCaretPosition(0);
        jConfigFileArea.setEditable(true);
    }

    /**
     * Requests the config file from the server and shows it
     */
    public void getConfigfile()
    {
        // The request names GetConfigFile and expects a JSONFile; processResult receives it once
        // the answer arrives.
        JSONRequest.get(new JSONRequester<JSONFile>()
        {
            @Override
            public void processResult(JSONFile result)
            {
                // Line endings are normalised the same way as on save, so the shown text uses '\n'
                // only.
                ConfigFile = result.getContent().replaceAll("\r\n", "\n");
                setConfigfile();
            }
        }, JSONFile.class, "GetConfigFile");
    }

    /**
     * Last text loaded from the server or submitted by Save; Cancel restores the editor from it,
     * and it is null until the first load or save.
     */
    private String ConfigFile;
    // Variables declaration - do not modify
    private javax.swing.JButton jCancelButton;
    /**
     * Editor whose document carries the HighlightFilter.
     */
    private javax.swing.JTextPane jConfigFileArea;
    private javax.swing.JLabel jDescriptionLabel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton jRefreshButton;
    private javax.swing.JButton jSaveButton;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration
}
