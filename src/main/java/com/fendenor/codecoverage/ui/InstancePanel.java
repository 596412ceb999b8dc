/*
 * Builds a web panel that shows and controls one receiver instance: its running state, port, hit
 * counters, source and precompile folders, and links to its last report. The constructor first
 * lays out every control from the instance's current values. It then starts a daemon timer whose
 * task polls the instance every ten seconds and repaints the counters, the report links and the
 * three state lamps. The button and text-box listeners act on the instance directly, mostly after
 * a confirmation box. Report generation goes through the instance, which calls reportCreated or
 * error back on this panel because the panel is passed in as a ReportCreationListener.
 */
package com.fendenor.codecoverage.ui;

import com.ta.jweb.controls.AbstractEventListener;
import com.ta.jweb.controls.Button;
import com.ta.jweb.controls.Container;
import com.ta.jweb.controls.Control;
import com.ta.jweb.controls.FileChooser;
import com.ta.jweb.controls.Frame;
import com.ta.jweb.controls.IEventListener;
import com.ta.jweb.controls.Label;
import com.ta.jweb.controls.MessageBoxEvent;
import com.ta.jweb.controls.TextBox;
import com.fendenor.codecoverage.CoverageReceiver;
import com.fendenor.codecoverage.CoverageReceiverPage;
import com.fendenor.codecoverage.ReceiverInstance;

import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class InstancePanel extends Container implements ReportCreationListener {

    /**
     * The icons come in lit and grey pairs for three lamps (running, warning, stopped), and
     * setState lights exactly one lamp for each state.
     */
    static final String IMG_OK = "<img src=\"../resources/pictures/running.png\"></img>";
    static final String IMG_NOT_OK = "<img src=\"../resources/pictures/running_grey.png\"></img>";
    static final String IMG_WARNING = "<img src=\"../resources/pictures/warning.png\" title=\"Some inconsistencies exists in your data. \nYou can consult them from the welcome\npage of the report.\"></img>";
    static final String IMG_NOT_WARNING = "<img src=\"../resources/pictures/warning_grey.png\"></img>";
    static final String IMG_STOPPED = "<img src=\"../resources/pictures/stopped.png\"></img>";
    static final String IMG_NOT_STOPPED = "<img src=\"../resources/pictures/stopped_grey.png\"></img>";
    /**
     * These hold the state and running flag last painted; the refresh loop compares them with the
     * instance to notice a change early.
     */
    private ReceiverInstance.State currentState = ReceiverInstance.State.STOPPED;
    private boolean isRunning = false;
    Label imgRunning = null;
    Label imgWarning = null;
    Label imgStopped = null;
    Label lblStatus = null;
    /**
     * These value labels are rewritten by the refresh task from the instance's counters.
     */
    Label lblPort, lblStartTime, lblNbHits, lblLastHit, lblTouchTotal, lblConnectedDisconnected;
    Label makeReportInfo;
    Label lblReport;
    Label lblDownload;
    Button btnStartStop = null;
    TextBox txtSources = null, txtPrecompile = null;
    /**
     * The timer runs the periodic refresh on a daemon thread and is cancelled only through
     * stopRefresh.
     */
    Timer refreshTimer = null;
    Button btnMakeReport = null;
    /**
     * Inside the anonymous listeners `this` is the listener object, so this field carries the
     * panel reference that makeReport needs for its callbacks.
     */
    final InstancePanel mySelf;

    /**
     * Builds the controls once, reading from _instance, which must already be assigned. The fields
     * filled here are used later by the timer task and the callbacks.
     */
    private void buildIt() {
        super.addItem(new Frame(5, 15, "98%", 180));
        super.addItem(new Frame(18, 50, 45, 130));

        // The lamps start in the STOPPED look so that they match the initial value of
        // currentState.
        imgRunning = super.addItem(new Label(25, 57, null, null));
        imgRunning.setValue(IMG_NOT_OK);
        imgWarning = super.addItem(new Label(25, 100, null, null));
        imgWarning.setValue(IMG_NOT_WARNING);
        imgStopped = super.addItem(new Label(25, 143, null, null));
        imgStopped.setValue(IMG_STOPPED);

        Label lblInstanceName = super.addItem(new Label(10, 20, "100%", 20));
        lblInstanceName.setInitialStyle("color", "blue");
        lblInstanceName.setValue("<b>" + _instance.getName() + "</b>");
        lblStatus = super.addItem(new Label(80, 40, null, null));
        lblStatus.setValue("<b>Status : Stopped</b>");

        super.addItem(new Label(80, 60, 100, 20)).setValue("<b>TCP Port : </b>");
        super.addItem(new Label(80, 80, 100, 20)).setValue("<b>Start Time : </b>");
        super.addItem(new Label(80, 100, 100, 20)).setValue("<b>Nb Hits : </b>");
        super.addItem(new Label(80, 120, 100, 20)).setValue("<b>Last Hit : </b>");
        super.addItem(new Label(80, 140, 100, 20)).setValue("<b>Touched/Total : </b>");
        super.addItem(new Label(80, 160, 100, 40)).setValue("<b>Connected/<br>Disconnected : </b>");

        lblPort = super.addItem(new Label(190, 60, 200, 20));
        lblStartTime = super.addItem(new Label(190, 80, 200, 20));
        lblNbHits = super.addItem(new Label(190, 100, 200, 20));
        lblLastHit = super.addItem(new Label(190, 120, 200, 20));
        lblTouchTotal = super.addItem(new Label(190, 140, 200, 20));
        lblConnectedDisconnected = super.addItem(new Label(190, 176, 200, 20));

        lblPort.setValue(String.valueOf(_instance.getPort()));

        // The button text is only a starting value; setState relabels it whenever the painted
        // state changes.
        btnStartStop = super.addItem(new Button(240, 20, 70, 25));
        btnStartStop.setValue(_instance.isRunning() ? "Stop" : "Start");
        btnStartStop.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                // The running flag is read again at click time, so a stale button label still
                // leads to the right action.
                if (_instance.isRunning()) {
                    getContainer().showMessageBox("<b>Confirmation</b><br><br>Do you really want to STOP Instance ?", 12, 1, new MessageBoxEvent() {
                        public void YESClicked() {
                            _instance.Stop();
                        }

                        public void OKClicked() {
                        }

                        public void NOClicked() {
                        }

                        public void CANCELClicked() {
                        }
                    });
                } else {
                    // Starting needs no confirmation; the lamps and label follow on the next
                    // refresh.
                    _instance.Start();
                }
            }
        });

        Button btnReset = super.addItem(new Button(320, 20, 70, 25));
        btnReset.setValue("Reset");
        btnReset.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                getContainer().showMessageBox("<b>Confirmation</b><br><br>Do you really want to reset collected informations (nb line touched) ?", 12, 1, new MessageBoxEvent() {
                    public void YESClicked() {
                        _instance.reset();
                    }

                    public void OKClicked() {
                    }

                    public void NOClicked() {
                    }

                    public void CANCELClicked() {
                    }
                });
            }
        });

        // Deleting stops the instance first, then removes it from the registry by name, then asks
        // the page to rebuild its list.
        Button btnDeleteInstance = super.addItem(new Button(270, 170, 120, 25));
        btnDeleteInstance.setValue("Delete Instance");
        btnDeleteInstance.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                getContainer().showMessageBox("<b>Confirmation</b><br><br>Do you really want to delete this instance. ?", 12, 1, new MessageBoxEvent() {
                    public void YESClicked() {

                        _instance.Stop();
                        // The cast requires the panel to sit directly inside a
                        // CoverageReceiverPage; any other container throws ClassCastException
                        // here.
                        CoverageReceiver.INSTANCE.deleteInstance(_instance.getName());
                        ((CoverageReceiverPage) getContainer()).updateInstances();
                    }

                    public void OKClicked() {
                    }

                    public void NOClicked() {
                    }

                    public void CANCELClicked() {
                    }
                });
            }
        });


        btnMakeReport = super.addItem(new Button(450, 20, 120, 25));
        btnMakeReport.setValue("Make Report");
        btnMakeReport.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                // A report already being generated for this instance blocks a second request.
                if (_instance.isReportInCreation()) {
                    getContainer().showMessageBox("<b>Conflict</b><br><br>Report already in creation. Please try again later.", 1, 4, new MessageBoxEvent() {
                        public void OKClicked() {
                        }

                        public void CANCELClicked() {
                        }

                        public void NOClicked() {
                        }

                        public void YESClicked() {
                        }
                    });
                } else if ((_instance.getSourceDir() == null) || (_instance.getSourceDir().length() == 0)) {
                    // With an empty or null source dir the user must confirm before generation
                    // starts.
                    getContainer().showMessageBox("<b>Confirmation</b><br><br>No source dir defined. Make report anyway ?", 12, 1, new MessageBoxEvent() {
                        public void YESClicked() {
                            makeReportInfo.setValue("Generating report. Please wait ...");
                            lblReport.setValue("");
                            lblDownload.setValue("");
                            _instance.makeReport(mySelf);
                        }

                        public void OKClicked() {
                        }

                        public void NOClicked() {
                        }

                        public void CANCELClicked() {
                        }
                    });
                } else {
                    makeReportInfo.setValue("Generating report. Please wait ...");
                    lblReport.setValue("");
                    lblDownload.setValue("");
                    // The button stays disabled until reportCreated or error re-enables it.
                    btnMakeReport.setEnable(false);
                    _instance.makeReport(mySelf);
                }
            }
        });
        // The status text is red and is cleared by the refresh task once isReportInCreation turns
        // false.
        makeReportInfo = super.addItem(new Label(580, 20, 120, 25));
        makeReportInfo.setStyle("color", "red");

        // One chooser serves both folder boxes; setObject records which box it is editing, and the
        // listener below tells the boxes apart by that object.
        final FileChooser fcSource = super.addItem(new FileChooser(760, 20, 200, 300));
        fcSource.setInitialStyle("background-color", "#CCCCCC");
        fcSource.setInitialStyle("z-index", "1000");
        // The chooser opens on the source dir, or on the working dir when no source dir is set.
        String defDir = _instance.getSourceDir();
        if ((defDir == null) || (defDir.length() == 0)) {
            defDir = _instance.getWorkingDir().getAbsolutePath();
        }
        // A directory that cannot be found is ignored, and the panel is still built.
        try {
            fcSource.setDir(defDir);
        } catch (FileNotFoundException e) {
        }
        fcSource.setDirectoryOnly(true);
        fcSource.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                // VALUECHANGED only mirrors the browsed path into the target box. A CLICK commits
                // that path or reverts the box, and then hides the chooser.
                if (_event == IEventListener.EventType.CLICK) {
                    // Any result other than "ok" resets the edited box to its own setting.
                    if (Value.equals("ok")) {
                        // On "ok" the box value is copied to the matching instance setting and the
                        // configuration is saved, with any failure only printed.
                        if (txtSources == _control.getObject()) {
                            _instance.setSourceDir(txtSources.getValue());
                        } else if (txtPrecompile == _control.getObject()) {
                            _instance.setPrecompileDir(txtPrecompile.getValue());
                        }
                        try {
                            _instance.saveConf();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ((Control) _control.getObject()).setValue(txtPrecompile == _control.getObject() ? _instance.getPrecompileDir() : _instance.getSourceDir());
                    }
                    fcSource.hide();
                } else if (_event == IEventListener.EventType.VALUECHANGED) {
                    // The chooser's current object decides whether the sources box or the
                    // precompile box receives the path.
                    if (txtSources == _control.getObject()) {
                        txtSources.setValue(Value);
                    } else if (txtPrecompile == _control.getObject()) {
                        txtPrecompile.setValue(Value);
                    }
                }
            }
        });

        Label lbl = super.addItem(new Label(450, 50, 300, 20));
        lbl.setValue("Source Directory : ");
        txtSources = super.addItem(new TextBox(450, 65, 300, 20));
        txtSources.setValue(_instance.getSourceDir());
        // Every event from the box stores its value as the source dir and saves the configuration
        // straight away.
        txtSources.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                _instance.setSourceDir(Value);
                try {
                    _instance.saveConf();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Label lblSourcesFolder = super.addItem(new Label(760, 65, 20, 20));
        lblSourcesFolder.setValue("<img src=\"../jWebResources/jquery/images/folder_open.png\"/>");
        lblSourcesFolder.setInitialStyle("cursor", "pointer");
        // Clicking the folder icon aims the shared chooser at the sources box and opens it on that
        // box's current path.
        lblSourcesFolder.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                fcSource.setObject(txtSources);
                try {
                    fcSource.setDir(txtSources.getValue());
                } catch (FileNotFoundException e) {
                }
                fcSource.show();
            }
        });
        lbl = super.addItem(new Label(450, 90, 300, 20));
        lbl.setValue("Precompile Directory : ");
        // This box mirrors the sources box, but for the precompile dir.
        txtPrecompile = super.addItem(new TextBox(450, 105, 300, 20));
        txtPrecompile.setValue(_instance.getPrecompileDir());
        txtPrecompile.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                _instance.setPrecompileDir(Value);
                try {
                    _instance.saveConf();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Label lblPrecompileFolder = super.addItem(new Label(760, 105, 20, 20));
        lblPrecompileFolder.setValue("<img src=\"../jWebResources/jquery/images/folder_open.png\"/>");
        lblPrecompileFolder.setInitialStyle("cursor", "pointer");
        // Same as the sources icon, but the chooser edits the precompile box.
        lblPrecompileFolder.addEventListener(new AbstractEventListener() {
            public void Event(Control _control, IEventListener.EventType _event, String Value) {
                fcSource.setObject(txtPrecompile);
                try {
                    fcSource.setDir(txtPrecompile.getValue());
                } catch (FileNotFoundException e) {
                }
                fcSource.show();
            }
        });

        lblReport = super.addItem(new Label(450, 140, 300, 25));
        lblDownload = super.addItem(new Label(450, 160, 300, 25));
        // Links for a report that already exists are shown when the panel opens, without waiting
        // for the first refresh.
        showReportLinkIfAny();


    }

    /**
     * The report timestamp decides visibility: null hides both links, and any other value shows
     * them.
     */
    private void showReportLinkIfAny() {
        String ts = _instance.getReportTimeStamp();
        if (ts == null) {
            lblReport.setStyle("display", "none");
            lblDownload.setStyle("display", "none");
        } else {
            lblReport.setStyle("display", "block");
            lblDownload.setStyle("display", "block");
            // For an instance named app1 the view link is /report/app1/report/index.html and the
            // download link is ./download/app1/report.zip, labelled with the timestamp.
            lblReport.setValue("<a href=\"/report/" + _instance.getName() + "/report/index.html\" target=\"_blank\">View Report (" + ts + ")</a>");
            lblDownload.setValue("<a href=\"./download/" + _instance.getName() + "/report.zip\" target=\"_blank\">Download Report</a>");
        }
    }
    private final ReceiverInstance _instance;

    /**
     * The order matters here. buildIt must come before startIt, because the first refresh runs at
     * once and writes to the labels. mySelf is set last, but it is read only when a report is
     * requested, after construction.
     */
    public InstancePanel(ReceiverInstance instance, Object left, Object top, Object width, Object height) {
        super(left, top, width, height);
        _instance = instance;
        buildIt();
        startIt();
        mySelf = this;
    }

    /**
     * Creates and schedules the refresh task; call it only once per panel, since each call starts
     * a new timer thread.
     */
    private void startIt() {
        // Refresh Panel
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The port is repainted too, not only at build time.
                lblPort.setValue(String.valueOf(_instance.getPort()));
                lblNbHits.setValue(String.valueOf(_instance.getNbHits()));
                lblLastHit.setValue(_instance.getLastHit());
                // Touched lines over total lines, for example 120/450.
                lblTouchTotal.setValue(_instance.getNbTouch() + "/" + _instance.getTotalLines());
                // For 5 connections and 3 disconnections this shows 5/3 (2); the number in
                // brackets is their difference.
                lblConnectedDisconnected.setValue(_instance.getNbConnection() + "/" + _instance.getNbDeconnection() + " (" + (_instance.getNbConnection() - _instance.getNbDeconnection()) + ")");
                // While a report is being built the links are blanked; once it is done they are
                // redrawn from the timestamp.
                if (_instance.isReportInCreation()) {
                    makeReportInfo.setValue("Generating report. Please wait ...");
                    lblReport.setValue("");
                    lblDownload.setValue("");
                } else {
                    makeReportInfo.setValue("");
                    showReportLinkIfAny();
                }
                //Wait maximum 10 seconds for a new state.
                int i = 0;
                // Polls once a second for up to ten seconds and leaves early when the instance's
                // state or running flag differs from the painted one. So a start made 3 s into the
                // wait shows after about 3 to 4 s, not on the next period.
                while ((i++ < 10) && (currentState == _instance.getState()) && (isRunning == _instance.isRunning())) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The lamps are repainted only after the wait, so the normal refresh interval is
                // about ten seconds plus the loop's wait.
                setState(_instance.isRunning(), _instance.getState());
                lblStartTime.setValue(_instance.getStartTime());
            }
        };

        // The timer is a daemon, so it does not keep the JVM alive. It has a single thread, so
        // runs never overlap.
        refreshTimer = new Timer("CoverageServer", true);
        refreshTimer.schedule(refreshTask, 0, 10000);
    }

    /**
     * A stopped instance is always shown as STOPPED, whatever state it reports. The lamps, the
     * button label and the status are touched only when that shown state changes, which also
     * triggers an update of the instance list.
     */
    private void setState(boolean isRunning, ReceiverInstance.State currentState) {
        this.isRunning = isRunning;
        // For example, a stopped instance that still reports WARNING is drawn as STOPPED.
        if (!isRunning) {
            currentState = ReceiverInstance.State.STOPPED;
        }
        // Repeated calls with the same state do no work beyond storing the running flag.
        if (this.currentState != currentState) {
            switch (currentState) {
                case OK:
                    imgRunning.setValue(IMG_OK);
                    imgWarning.setValue(IMG_NOT_WARNING);
                    imgStopped.setValue(IMG_NOT_STOPPED);
                    btnStartStop.setValue("Stop");
                    break;
                case STOPPED:
                    imgRunning.setValue(IMG_NOT_OK);
                    imgWarning.setValue(IMG_NOT_WARNING);
                    imgStopped.setValue(IMG_STOPPED);
                    btnStartStop.setValue("Start");
                    break;
                case WARNING:
                    imgRunning.setValue(IMG_NOT_OK);
                    imgWarning.setValue(IMG_WARNING);
                    imgStopped.setValue(IMG_NOT_STOPPED);
                    btnStartStop.setValue("Stop");
                    break;
            }
            // The new state is recorded before the list update, so later refreshes compare against
            // it.
            this.currentState = currentState;
            lblStatus.setValue("<b>Status : " + (isRunning ? "Running" : "Stopped") + "</b>");
            CoverageReceiver.INSTANCE.updateInstanceList();
        }
    }

    /**
     * Called back by the instance when makeReport finishes; it clears the status, shows the new
     * links and re-enables the button.
     */
    @Override
    public void reportCreated() {
        makeReportInfo.setValue("");
        showReportLinkIfAny();
        btnMakeReport.setEnable(true);
        getContainer().showMessageBox("<b>Success</b><br><br>Report created. You can click on View Report or download it.", 1, 3, null);
    }

    /**
     * Cancels the refresh timer; without this the task keeps polling the instance after the panel
     * is dropped.
     */
    public void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Called back when report creation fails; it re-enables the button and shows the exception
     * message.
     */
    @Override
    public void error(Exception e) {
        btnMakeReport.setEnable(true);
        getContainer().showMessageBox("<b>Error</b><br><br>Problem during report creation : " + e.getMessage(), 1, 4, null);
    }
}
