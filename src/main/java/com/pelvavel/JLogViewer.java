/*
 * Shows a server log in a read-only text pane, with case-insensitive search, filters for warning
 * or failure lines, tail-following reload and saving to a file. getLog starts a background thread
 * that requests the log in chunks, each starting at the length of downloadedLog, and hands every
 * chunk to setLog on the event thread. setLog keeps the full unfiltered text in downloadedLog and
 * appends only the lines allowed by the chosen filter to the pane. Search keeps a list of match
 * offsets into the displayed text, with listIndex as the cursor that the Previous and Next buttons
 * move. The filter handlers and setLog rebuild that list.
 */
package com.pelvavel;

import com.pelvavel.components.LogFileFilter;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.LayoutStyle;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Swing tab that is refreshed by the reload button or by an UpdateScheduler notification, both of
 * which go through Refresh.
 */
public class JLogViewer extends javax.swing.JPanel implements LicserverGUITab {

    /**
     * Creates new form JLogViewer
     */
    public JLogViewer() {
        // The arrow texts set below replace the button texts set in initComponents, so they must
        // come after it. Grouping the radio buttons makes the three filters mutually exclusive.
        initComponents();
        jPrevButton.setText(ApplicationResourcesBundle.getText("button.arrow.previous"));
        jNextButton.setText(ApplicationResourcesBundle.getText("button.arrow.next"));
        listIndex = 0;
        radioButtonGroup.add(jErrorFilter);
        radioButtonGroup.add(jNoFilters);
        radioButtonGroup.add(jWarningFilter);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">          
    private void initComponents() {

        jDownloadFileChooser = new javax.swing.JFileChooser();
        jLogScrollPane = new javax.swing.JScrollPane();
        jLogDisplay = new javax.swing.JTextPane();
        jDescriptionLabel = new javax.swing.JLabel();
        jSearchPanel = new javax.swing.JPanel();
        jSearchField = new javax.swing.JTextField();
        jPrevButton = new javax.swing.JButton();
        jNextButton = new javax.swing.JButton();
        jFilterPanel = new javax.swing.JPanel();
        jNoFilters = new javax.swing.JRadioButton();
        jWarningFilter = new javax.swing.JRadioButton();
        jErrorFilter = new javax.swing.JRadioButton();
        jDownloadButton = new javax.swing.JButton();
        jReloadButton = new javax.swing.JButton();

        // The preferred size matches the horizontal group below: the scroll pane's 914 preferred
        // width plus the container gaps.
        setPreferredSize(new java.awt.Dimension(1000, 714));
        jLogScrollPane.setName("jLogDisplay");

        // The pane is only a viewer: text comes from setLog and the filter handlers, never from
        // typing.
        jLogDisplay.setEditable(false);
        jLogDisplay.setDisabledTextColor(new java.awt.Color(255, 51, 0));
        jLogScrollPane.setViewportView(jLogDisplay);

        jDescriptionLabel.setText(ApplicationResourcesBundle.getText("tab.logViewer.msg.desc")); // NOI18N

        jSearchPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.logViewer.label.search")));

        // Enter on key press acts as Next, while the release handler refreshes the button states
        // after the field text has changed.
        jSearchField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jSearchFieldKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jSearchFieldKeyReleased(evt);
            }
        });

        jPrevButton.setText(ApplicationResourcesBundle.getText("button.previous")); // NOI18N
        jPrevButton.setToolTipText(ApplicationResourcesBundle.getText("PREVIOUS")); // NOI18N
        jPrevButton.setBorderPainted(false);
        // Previous and Next start disabled and are enabled by the key release handler or by
        // ActivateSearchButtons once there is text to search.
        jPrevButton.setEnabled(false);
        jPrevButton.setPreferredSize(new java.awt.Dimension(88, 23));
        jPrevButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPrevButtonActionPerformed(evt);
            }
        });

        jNextButton.setText(ApplicationResourcesBundle.getText("button.next")); // NOI18N
        jNextButton.setToolTipText(ApplicationResourcesBundle.getText("NEXT")); // NOI18N
        jNextButton.setEnabled(false);
        jNextButton.setPreferredSize(new java.awt.Dimension(88, 23));
        jNextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNextButtonActionPerformed(evt);
            }
        });

        GroupLayout jSearchPanelLayout = new GroupLayout(jSearchPanel);
        jSearchPanel.setLayout(jSearchPanelLayout);
        jSearchPanelLayout.setHorizontalGroup(
            jSearchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jSearchPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jSearchField, -2, 173, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPrevButton, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jNextButton, -2, -1, -2)
                .addContainerGap(24, Short.MAX_VALUE))
        );
        jSearchPanelLayout.setVerticalGroup(
            jSearchPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jSearchPanelLayout.createSequentialGroup()
                .addGroup(jSearchPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jSearchField, -2, 25, -2)
                    .addComponent(jPrevButton, -2, -1, -2)
                    .addComponent(jNextButton, -2, -1, -2))
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        jPrevButton.getAccessibleContext().setAccessibleName("jFindPrev");
        jPrevButton.getAccessibleContext().setAccessibleParent(jPrevButton);
        jNextButton.getAccessibleContext().setAccessibleName("Next\\u8657 ");

        jFilterPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel")));
        jFilterPanel.setName("jFilter");

        // No filter is the default, so the first chunks appended by setLog are shown unfiltered.
        jNoFilters.setSelected(true);
        jNoFilters.setText(ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel.radio.1")); // NOI18N
        jNoFilters.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNoFiltersActionPerformed(evt);
            }
        });

        jWarningFilter.setText(ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel.radio.2")); // NOI18N
        jWarningFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jWarningFilterActionPerformed(evt);
            }
        });

        jErrorFilter.setText(ApplicationResourcesBundle.getText("tab.loginPane.label.filterPanel.radio.3")); // NOI18N
        jErrorFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jErrorFilterActionPerformed(evt);
            }
        });

        GroupLayout jFilterPanelLayout = new GroupLayout(jFilterPanel);
        jFilterPanel.setLayout(jFilterPanelLayout);
        jFilterPanelLayout.setHorizontalGroup(
            jFilterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jFilterPanelLayout.createSequentialGroup()
                .addComponent(jNoFilters)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jWarningFilter)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jErrorFilter)
                .addContainerGap(324, Short.MAX_VALUE))
        );
        jFilterPanelLayout.setVerticalGroup(
            jFilterPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jFilterPanelLayout.createSequentialGroup()
                .addGroup(jFilterPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jNoFilters)
                    .addComponent(jWarningFilter)
                    .addComponent(jErrorFilter))
                .addContainerGap(13, Short.MAX_VALUE))
        );

        jDownloadButton.setText(ApplicationResourcesBundle.getText("button.download")); // NOI18N
        jDownloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDownloadButtonActionPerformed(evt);
            }
        });

        jReloadButton.setText(ApplicationResourcesBundle.getText("button.refresh")); // NOI18N
        jReloadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jReloadButtonActionPerformed(evt);
            }
        });

        // Puts the description, download and reload buttons in one row, then the search and filter
        // panels side by side, then the log pane, which takes all the extra height.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLogScrollPane, GroupLayout.Alignment.LEADING, -1, 914, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jDescriptionLabel)
                            .addComponent(jSearchPanel, -2, -1, -2))
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jDownloadButton, -2, 88, -2)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jReloadButton, -2, 88, -2))
                            .addGroup(layout.createSequentialGroup()
                                .addGap(6, 6, 6)
                                .addComponent(jFilterPanel, -1, -1, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jDescriptionLabel, -2, 25, -2)
                    .addComponent(jReloadButton)
                    .addComponent(jDownloadButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jFilterPanel, -1, -1, Short.MAX_VALUE)
                    .addComponent(jSearchPanel, -1, -1, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLogScrollPane, -1, 341, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>                        

    /**
     * Previous is enabled only when an earlier match exists, and Next only when a later one does.
     * For example, with 3 matches and listIndex -1, Previous is off and Next is on because -1 < 2;
     * at listIndex 2, Next turns off.
     */
    private void ActivateSearchButtons() {
        jPrevButton.setEnabled(listIndex > 0);
        jNextButton.setEnabled(listIndex < searchResults.size() - 1);
    }

    /**
     * Rebuilds the pane from the full downloadedLog rather than from the current pane text, so
     * switching between filters never loses lines. The search restarts because the old offsets no
     * longer fit the new text.
     */
    private void jWarningFilterActionPerformed(java.awt.event.ActionEvent evt) {                                               
        jLogDisplay.setText(GetLinesContains(downloadedLog, ApplicationResourcesBundle.getText("tab.logViewer.msg.warning")));
        GenerateSearchResults(true);
    }                                              

    private void jNoFiltersActionPerformed(java.awt.event.ActionEvent evt) {                                           
        jLogDisplay.setText(downloadedLog);
        GenerateSearchResults(true);
    }                                          

    private void jErrorFilterActionPerformed(java.awt.event.ActionEvent evt) {                                             
        jLogDisplay.setText(GetLinesContains(downloadedLog, ApplicationResourcesBundle.getText("tab.logViewer.msg.fail")));
        GenerateSearchResults(true);
    }                                            

    private void jReloadButtonActionPerformed(java.awt.event.ActionEvent evt) {                                           
        Refresh();
    }                                          

    /**
     * Continues the download from the current end of downloadedLog instead of clearing it, so a
     * reload fetches only what the server has added since.
     */
    @Override
    public void Refresh() {
        getLog(false);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications from any other Observable are ignored.
        if (o instanceof UpdateScheduler) {
            Refresh();
        }
    }

    /**
     * Fills searchResults with every start offset of the lowercased search text in the lowercased
     * pane text. The restart flag chooses between a full rescan from offset 0, which also resets
     * listIndex to -1, and an append scan that starts one past the last known match, for use after
     * new text has been appended. An empty search text always clears the results.
     */
    private void GenerateSearchResults(Boolean restart) {
        int searchFrom = 0;
        // Stores the query that these results belong to, so NextPrevButtonClicked can tell when
        // the field has changed since then and the results are stale.
        searchString = jSearchField.getText().toLowerCase();
        if (searchString.isEmpty()) {
            searchResults.clear();
            jLogDisplay.select(0, 0);
            listIndex = -1;
        } else {
            if (restart) {
                searchResults.clear();
                jLogDisplay.select(0, 0);
            } else {
                searchFrom = searchResults.isEmpty() ? 0 : searchResults.get(searchResults.size() - 1) + 1;
            }
            String log = "";
            try {
                // If reading the document fails, log stays empty and no matches are found.
                log = jLogDisplay.getDocument().getText(0, jLogDisplay.getDocument().getLength()).toLowerCase();
            } catch (BadLocationException ex) {
                Logger.getLogger(JLogViewer.class.getName()).log(Level.SEVERE, null, ex);
            }
            // Incrementing by one instead of the match length also records overlapping matches:
            // searching "aa" in "aaaa" gives offsets 0, 1 and 2.
            while ((searchFrom = log.indexOf(jSearchField.getText().toLowerCase(), searchFrom)) != -1) {
                searchResults.add(searchFrom++);
            }
        }
        if (restart) {
            listIndex = -1;
        }
        ActivateSearchButtons();
    }

    private void jPrevButtonActionPerformed(java.awt.event.ActionEvent evt) {                                         
        // The guard keeps listIndex from going below 0. If it fails, the buttons are only brought
        // back in line with the current state.
        if (listIndex > 0) {
            NextPrevButtonClicked(--listIndex);
        } else {
            ActivateSearchButtons();
        }
    }                                        

    private void jSearchFieldKeyPressed(java.awt.event.KeyEvent evt) {                                        
        // Enter goes through the Next button, so it follows the same path as a click.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            jNextButton.doClick();
        }
    }                                       

    private void jNextButtonActionPerformed(java.awt.event.ActionEvent evt) {                                            
        // The index is moved before the call. From the reset value -1, the first Next selects
        // match 0.
        NextPrevButtonClicked(++listIndex);
    }                                           

    private void jSearchFieldKeyReleased(java.awt.event.KeyEvent evt) {                                         
        // An emptied field or a backspace invalidates the current results, so they are rebuilt and
        // the cursor is reset to before the first match.
        if ((jSearchField.getText().length() == 0) || (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            jPrevButton.setEnabled(false);
            GenerateSearchResults(true);
        }
        // Enter is skipped so the Next handler, which ran on key press, keeps the button state it
        // set.
        if (evt.getKeyCode() != KeyEvent.VK_ENTER) {
            jNextButton.setEnabled(jSearchField.getText().length() > 0);
        }
    }                                        

    private void jDownloadButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                
        // Asks the server for the log file and handles the reply in this callback. The save dialog
        // is opened only after the reply arrives.
        JSONRequest.get(new JSONRequester<JSONFile>() {
            @Override
            public void processResult(JSONFile result) {
                try {
                // A short-lived frame carries the application icon and serves as the parent of the
                // save dialog. It is disposed once the dialog closes.
                JFrame jSaveFileFrame = new JFrame();
                jSaveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));
                // Only the log file filter is offered, because the accept-all filter is switched
                // off and earlier filters are removed.
                jDownloadFileChooser.setAcceptAllFileFilterUsed(false);
                jDownloadFileChooser.resetChoosableFileFilters();
                jDownloadFileChooser.addChoosableFileFilter(new LogFileFilter());    
                    jDownloadFileChooser.setSelectedFile(new File(lastSavedFilename));                    
                    if (jDownloadFileChooser.showSaveDialog(jSaveFileFrame) == JFileChooser.APPROVE_OPTION) {
                        File logFile = jDownloadFileChooser.getSelectedFile();
                        // Writes the text downloaded so far to the chosen path. The move with
                        // REPLACE_EXISTING that follows then puts the server's temporary file at
                        // that same path, over what was just written.
                        try (BufferedWriter out = new BufferedWriter(new FileWriter(logFile))) {
                            out.write(downloadedLog);
                        }
                        Files.move(result.createTempFile().toPath(), logFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        // Only the file name is remembered, so the next dialog offers that name in
                        // the chooser's current folder.
                        lastSavedFilename = logFile.getName();
                    }
                    jSaveFileFrame.dispose();
                } catch (IOException ex) {
                    Logger.getLogger(JLogViewer.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }, JSONFile.class, "GetLogFile");
    }                                               

    // Variables declaration                     
    private javax.swing.JFileChooser jDownloadFileChooser;
    private javax.swing.JButton jDownloadButton;
    private javax.swing.JLabel jDescriptionLabel;
    private javax.swing.JRadioButton jErrorFilter;
    private javax.swing.JPanel jFilterPanel;
    private javax.swing.JTextPane jLogDisplay;
    private javax.swing.JScrollPane jLogScrollPane;
    private javax.swing.JButton jNextButton;
    private javax.swing.JRadioButton jNoFilters;
    private javax.swing.JButton jPrevButton;
    private javax.swing.JButton jReloadButton;
    private javax.swing.JTextField jSearchField;
    private javax.swing.JPanel jSearchPanel;
    private javax.swing.JRadioButton jWarningFilter;
    // End of variables declaration                   
    private String downloadedLog = new String();
    /**
     * Start offsets of the matches in the lowercased pane text, in ascending order.
     */
    private List<Integer> searchResults = new ArrayList<>();
    /**
     * Lowercased query that searchResults was built from. Its length is also the length of each
     * selection.
     */
    private String searchString = "";
    /**
     * Index into searchResults of the selected match. -1 means none is selected yet, so the next
     * Next selects the first match.
     */
    private int listIndex;

    /**
     * Reply shape of a GetLog request: one chunk of text, whether it begins a new log file and
     * whether it reaches the end of the file.
     */
    public class LogJson {

        public Boolean newLogFile = true;
        public Boolean isEndOfFile = true;
        public String log;
    }
    public LogJson logJsonForTests = new LogJson();
    /**
     * True while a download thread is running. It is set and cleared under the synchronize lock so
     * that a second Refresh returns at once instead of starting another thread.
     */
    boolean isUpdateInProgress = false;
    /**
     * Lock object for the update flag.
     */
    final Boolean synchronize = true;
    /**
     * Default name offered in the save dialog until the first save.
     */
    private String lastSavedFilename = ApplicationResourcesBundle.getText("dialog.log.default.filename");
    private ButtonGroup radioButtonGroup = new ButtonGroup();

    /**
     * If the field changed since the last scan, the results are rebuilt, which resets listIndex to
     * -1, and the first match is selected. In that case the passed index is ignored. The selection
     * runs from the match offset for searchString.length() characters.
     */
    private void NextPrevButtonClicked(int index) {
        if (!searchString.equals(jSearchField.getText().toLowerCase())) {
            GenerateSearchResults(true);
            index = ++listIndex;
        }
        if (searchResults.size() > 0) {
            jLogDisplay.requestFocus();
            jLogDisplay.select(searchResults.get(index), searchResults.get(index) + searchString.length());
        } else {
            listIndex = -1;
        }
        ActivateSearchButtons();
    }

    private void getLog(boolean reload) {

        // Check-and-set under the lock, so only one caller can start a download thread.
        synchronized (synchronize) {
            if (isUpdateInProgress)
                return;
            isUpdateInProgress = true;
        }
        // A reload empties the local copy, so the next request starts at offset 0 and fetches the
        // whole log again.
        if (reload) {
            downloadedLog = "";
            jLogDisplay.setText("");
        }
        JScrollBar sb = jLogScrollPane.getVerticalScrollBar();
        // The position is taken before any new text arrives, so the thread can tell whether the
        // user was at the bottom.
        final int lastScrollBarPosition = jLogScrollPane.getVerticalScrollBar().getValue();
        new Thread(new Runnable() {
            public void run () {
                while (isUpdateInProgress) {
                    // The request offset is the current length of downloadedLog. invokeAndWait
                    // below makes sure setLog has appended the previous chunk before this line
                    // runs again.
                    final LogJson log = JSONRequest.get(LogJson.class, "GetLog&from=" + downloadedLog.length());
                    // A null reply ends the loop and clears the flag, so a later Refresh can start
                    // again.
                    if (log == null) {
                        synchronized (synchronize) {
                            isUpdateInProgress = false;
                        }
                        return;
                    }
                    try {
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run () {
                            setLog(log);                            
                        }
                    });
                        EventQueue.invokeAndWait(new Runnable() {
                            @Override
                            public void run () {                                                                
                                // Follows the tail only if the view was at the bottom before: with
                                // value 600, visible 400 and maximum 1000, 600 + 400 equals 1000,
                                // so the bar jumps to the new maximum; otherwise the old position
                                // is restored.
                                sb.setValue(lastScrollBarPosition + sb.getVisibleAmount() == sb.getMaximum() ? sb.getMaximum() : lastScrollBarPosition);                                
                            }
                        });
                    } catch (InterruptedException ex) {
                        Logger.getLogger(JLogViewer.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(JLogViewer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    // The loop keeps requesting chunks until the server reports the end of the
                    // file.
                    if (log.isEndOfFile) {
                        synchronized (synchronize) {
                            isUpdateInProgress = false;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the event thread for each chunk. An empty chunk changes nothing unless it starts a
     * new file.
     */
    public void setLog(final LogJson log) {
                if (log.newLogFile) {
                    downloadedLog = "";
                    jLogDisplay.setText("");
                }
                if (log.log.length() > 0) {
                    // The server's no-file message is shown in bold, centred red text, and the
                    // controls are disabled. It is not added to downloadedLog, so the next request
                    // still starts at the current length.
                    if (log.log.equals(ApplicationResourcesBundle.getText("tab.logViewer.msg.noFile"))) {
                        SimpleAttributeSet error = new SimpleAttributeSet();
                        error.addAttribute(StyleConstants.CharacterConstants.Bold, Boolean.TRUE);
                        // push to center
                        error.addAttribute(StyleConstants.CharacterConstants.Alignment, StyleConstants.ALIGN_CENTER);
                        error.addAttribute(StyleConstants.CharacterConstants.Foreground, Color.RED);
                        jLogDisplay.setText(log.log);
                        jLogDisplay.getStyledDocument().setCharacterAttributes(0, log.log.length(), error, true);
                        jLogDisplay.getStyledDocument().setParagraphAttributes(0, 0, error, true);                        
                        setAvailability(false);
                    } else {
                        downloadedLog = downloadedLog + log.log;
                        SimpleAttributeSet standard = new SimpleAttributeSet();
                        // Resets the styles with an empty replacing set, so the red, centred style
                        // left by an earlier no-file message does not carry over to normal log
                        // text.
                        jLogDisplay.getStyledDocument().setCharacterAttributes(0, log.log.length(), standard, true);
                        jLogDisplay.getStyledDocument().setParagraphAttributes(0, 0, standard, true);
                        // Only the new chunk is filtered and appended, so earlier text and its
                        // match offsets stay valid.
                        if (jNoFilters.isSelected()) {
                            appendText(log.log);
                        } else if (jWarningFilter.isSelected()) {
                            appendText(GetLinesContains(log.log , ApplicationResourcesBundle.getText("tab.logViewer.msg.warning")));
                        } else if (jErrorFilter.isSelected()) {
                            appendText(GetLinesContains(log.log , ApplicationResourcesBundle.getText("tab.logViewer.msg.fail")));
                        }
                        setAvailability(true);
                        // A new file rescans from the start; otherwise only the appended text is
                        // scanned, so the current match and listIndex are kept.
                        GenerateSearchResults(log.newLogFile);
                    }
                    // Narrows the Previous and Next buttons to the real match state.
                    ActivateSearchButtons();
                }
    }
    /**
     * Turns the search, filter and download controls on or off together. The reload button is left
     * out, so it stays usable after a no-file message.
     */
    private void setAvailability(Boolean availability) {
        jSearchField.setEnabled(availability);
        jNextButton.setEnabled(availability);
        jPrevButton.setEnabled(availability);
        jNoFilters.setEnabled(availability);
        jWarningFilter.setEnabled(availability);
        jErrorFilter.setEnabled(availability);
        jDownloadButton.setEnabled(availability);        
    }

    private void appendText(String str) {
        try {
            // Inserts at the end with no attributes, so the text takes the style already set at
            // the end of the document.
            jLogDisplay.getDocument().insertString(jLogDisplay.getDocument().getLength(), str, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(JLogViewer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the lines of content that contain any one of the phrase's semicolon-separated
     * alternatives, case-sensitive, each followed by a newline. StringTokenizer skips empty
     * tokens, so blank lines are dropped. For phrase "WARN;ALERT", content "a WARN\n\nb\nALERT
     * WARN" gives "a WARN\nALERT WARN\n".
     */
    private String GetLinesContains(String content, String phrase)
    {
        String ret = "";
        String[] stPh = phrase.split(";");
        String line;
        StringTokenizer stCo = new StringTokenizer(content, "\n");
        while(stCo.hasMoreTokens())
        {
            line=stCo.nextToken();
            for(int i=0; i<stPh.length; i++)
            if (line.indexOf(stPh[i])!=-1)
            {
                ret+=line+"\n";
                // Stops at the first matching alternative, so a line that matches several
                // alternatives is added only once.
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the pane text, which is the filtered view, or the no-file message, rather than
     * downloadedLog.
     */
    public String getLogContent() {
        return jLogDisplay.getText();
    }
}
