package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

/**
 * Plays recorded steps in the browser through Selenium. Each step's chosen candidate and outcome
 * are recorded on currentStep, and failures are reported through scriptStatus instead of being
 * thrown.
 */
public class RealBrowserDriver {

    /**
     * Start of playback in milliseconds. The timeout checker compares it with playTimeOut.
     */
    long playStartTime = 0;
    long playTimeOut = 0;
    /**
     * Start of the latest action in milliseconds. The timeout checker treats more than 120 seconds
     * since then as a hung webdriver.
     */
    public long lastActionStartTime = 0;

    /**
     * Kept apart from driver, which the test-play methods use for every browser call.
     */
    private WebDriver webDriver; // used by the timeout checker and the session check
    protected WebDriver driver;
    private ScriptStatus scriptStatus = new ScriptStatus(this);

    public String monitorID = "0";

    private long frameTimeOut = 10;
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    private String mainWindowHandle = "";

    private String windowIdentidentifiers = "";// intelligent play candidates reported for window selection

    public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        // Once play is off, every test-play entry point returns at once without touching the
        // browser or the step.
        if (!playOn) return;
        try {
            // findValidCandidate returns null when no locator works. Otherwise it supplies the
            // keys "identifier", "value" and "intelligentPlayCandidates" read below.
            Properties candidateProps = findValidCandidate("focus", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for focus test playback");
                // The candidate is stored on the step before the action runs, so it is in the
                // report even if the action fails.
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                focus(identifier, value, displayName, "");
            }
            else {
                // Nothing matched. The first non-empty locator is recorded as the candidate, and a
                // NoSuchElementException goes to scriptStatus rather than being thrown to the
                // caller.
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                RBMLog.log(monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type, String typeVal, String displayName) {
        if (!playOn) return;
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                selectItem(identifier, value, type, typeVal, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("select_item", displayName, identifier, value);
                RBMLog.log(monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for setText test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                setText(identifier, value, text, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("set_text", displayName, identifier, value);
                RBMLog.log(monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys, String displayName) {
        if (!playOn) return;
        try {
            Properties candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                typeKeys(identifier, value, keys, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("type_keys", displayName, identifier, value);
                RBMLog.log(monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password, String displayName) {
        if (!playOn) return;
        StepAction action = null;
        try {
            // The password lookup uses the "set_text" candidate type, the same as
            // setTextInTestPlay.
            Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);

            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                setPassword(identifier, value, password, displayName, "");
            }
            else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(
                        getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                // Recorded as a "set_text" action, matching the lookup type above.
                setActionInTestPlay("set_text", displayName, identifier, value);
                RBMLog.log(monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        }
        catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }


    public void selectFrameInTestPlay(String id, String name, String src, String index) {
        if (!playOn) return;
        setLastActionTime();
        RBMLog.log(monitorID + " is index available for the frame, check frame index " + index);
        StepAction action = null;
        try {
            // The handle of the window in use at the first frame or window selection is kept.
            // selectWindowInTestPlay and closeWindowInTestPlay switch back to it later.
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
            }
            setDriverTimeoutForFrame(frameTimeOut);

            List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
            // Frames are appended after iframes, so each search below checks every iframe before
            // any frame, and the first match wins.
            iframes.addAll(driver.findElements(By.xpath("//frame")));

            // find the frame
            boolean frameSelected = false;
            // Lookup order is id, then name, then src, then index. Each later search runs only if
            // no earlier one switched frames.
            if (id != null && !id.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe id - " + id);
                String iframeId = null;
                for (WebElement iframe : iframes) {
                    // getAttribute gives null when the attribute is absent, hence the null check
                    // before comparing.
                    iframeId = iframe.getAttribute("id");
                    RBMLog.log(monitorID + " IframeId from loop ====> " + iframeId);
                    if (iframeId != null && iframeId.equals(id)) {
                        action = new StepAction("set_frame_test_play", "id", id);
                        addToStep(action);
                        currentStep.setCandidate("id=" + id);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + id + " Frame Success");
                        break;
                    }
                }
            }

            if (!frameSelected && name != null && !name.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe name - " + name);
                String iframeName = null;
                for (WebElement iframe : iframes) {
                    iframeName = iframe.getAttribute("name");
                    RBMLog.log(monitorID + " IframeName from loop ====> " + iframeName);
                    if (iframeName != null && iframeName.equals(name)) {
                        action = new StepAction("set_frame_test_play", "name", name);
                        addToStep(action);
                        currentStep.setCandidate("name=" + name);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + name + " Frame Success");
                        break;
                    }
                }
            }

            if (!frameSelected && src != null && !src.isEmpty()) {
                RBMLog.log(monitorID + " Going to test iframe src - " + src);
                String iframeSrc = null;
                for (WebElement iframe : iframes) {
                    iframeSrc = iframe.getAttribute("src");
                    RBMLog.log(monitorID + " IframeSrc from loop ====> " + iframeSrc);
                    // Suffix match, so a recorded src such as "login.html" matches an element
                    // whose src attribute holds a longer path ending in "login.html".
                    if (iframeSrc != null && iframeSrc.endsWith(src)) {
                        action = new StepAction("set_frame_test_play", "src", src);
                        addToStep(action);
                        currentStep.setCandidate("src=" + src);
                        currentStep.setIntelligentPlayCandidates("");
                        frameSelected = true;
                        driver.switchTo().frame(iframe);
                        RBMLog.log(monitorID + " Setting " + src + " Frame Success");
                        break;
                    }
                }
            }

            if (!frameSelected && iframes != null && !index.isEmpty()) {
                // A non-numeric index throws here and is handled by the catch below like any other
                // failure.
                int frameIndex = Integer.parseInt(index);
                action = new StepAction("set_frame_test_play", "index", index);
                if (iframes != null && iframes.size() > frameIndex) {
                    RBMLog.log(monitorID + " choosing iframe with the index no " + frameIndex);
                    addToStep(action);
                    currentStep.setCandidate("index=" + index);
                    currentStep.setIntelligentPlayCandidates("");
                    frameSelected = true;
                    driver.switchTo().frame(frameIndex);
                    RBMLog.log(monitorID + " Setting by index= " + frameIndex + " Frame Success");
                } else {
                    addToStep(action);
                    RBMLog.log(monitorID + " index is not available " + frameIndex);
                }

            }

            // No frame matched. The step still gets an action and a candidate so the report shows
            // what was looked for, and the failure goes to scriptStatus instead of being thrown.
            if (!frameSelected) {
                String idvalue = (name != null && !name.isEmpty() ? ("name =" + name)
                    : (id != null && !id.isEmpty() ? ("id =" + id)
                        : (src != null && !src.isEmpty() ? ("src =" + src) : ("index =" + index))));
                action = new StepAction("select_frame_test_play",
                    idvalue.split("=")[0], idvalue.split("=")[1]);
                addToStep(action);
                currentStep.setCandidate(idvalue);
                scriptStatus.onException(new NoSuchFrameException("Unable to locate frame "
                    + idvalue), driver);
            }
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }

    public void selectWindowInTestPlay(String name, String title, String index) {
        if (!playOn) return;
        try {
            // When content or mainwindow, continue with main window handle
            if (name != null && !name.isEmpty() && (name.equals("mainwindow") || name.equals("content"))) {
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates("");
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Setting content Window Success");
                return;
            }

            // wait for the windows
            if (!waitForWindow(name, title, index)) {
                Properties identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
                StepAction action = new StepAction("select_window_test_play",
                    identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
                addToStep(action);
                currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
                currentStep.setIntelligentPlayCandidates("");
                RBMLog.log(monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
                return;
            }
            RBMLog.log(monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
            // Captured only after the wait succeeds and only once, so the handle in use at the
            // first successful window selection becomes the main one.
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = driver.getWindowHandle();
                RBMLog.log(monitorID + " Setting MainWindow Handle " + mainWindowHandle);
            }

            // check for the title
            if (title != null && !title.isEmpty() && driver.getWindowHandles().contains(title)) {
                StepAction action = new StepAction("select_window_test_play", "title", title);
                addToStep(action);
                currentStep.setCandidate("title=" + title);
                currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                driver.switchTo().window(title);
                RBMLog.log(monitorID + " Select Window with title=" + title + " - Success");
                return;
            }
            // check for the name
            if (name != null && !name.isEmpty() && driver.getWindowHandles().contains(name)) {
                StepAction action = new StepAction("select_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                driver.switchTo().window(name);
                RBMLog.log(monitorID + " Select Window with name=" + name + " - Success");
                return;
            }

            if (index != null && !index.isEmpty()) {
                RBMLog.log(monitorID + " Checking the Window index " + index);
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();
                String handle;
                // A non-numeric index makes parseInt throw. The outer catch then reports it
                // through scriptStatus instead of letting it escape.
                int counter = Integer.parseInt(index);
                // index counts from 1; zero or less picks the first handle
                while (it.hasNext()) {
                    handle = it.next();
                    // Worked example: with index "2", the counter goes from 2 to 1 on the first
                    // handle and to 0 on the second, so the second handle in the set's iteration
                    // order is chosen.
                    if (--counter <= 0) {
                        StepAction action = new StepAction("select_window_test_play", "index", index);
                        addToStep(action);
                        currentStep.setCandidate("index=" + index);
                        currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
                        driver.switchTo().window(handle);
                        RBMLog.log(monitorID + " Select Window with index=" + index + " - Success");
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }

    public void closeWindowInTestPlay(String name, String title, String index) {
        if (!playOn) return;
        try {
            // check for the title
            if (title != null && !title.isEmpty() && getAllWindowTitles(driver).contains(title)) {
                currentStep.setCandidate("title=" + title);
                currentStep.setIntelligentPlayCandidates("");
                StepAction action = new StepAction("close_window_test_play", "title", title);
                addToStep(action);
                switchToWindowByTitle(driver, title);
                driver.close();
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Close Window with title=" + title + " - Success");
                return;
            }

            if (index != null && !index.isEmpty()) {
                Set<String> handleSet = driver.getWindowHandles();
                Iterator<String> it = handleSet.iterator();
                String handle;
                // A non-numeric index throws here and is reported through the catch below, so the
                // name lookup is never tried.
                int counter = Integer.parseInt(index);
                // index counts from 1; zero or less picks the first handle
                while (it.hasNext()) {
                    handle = it.next();
                    // Same counting as in selectWindowInTestPlay: index "1" closes the first
                    // handle returned by getWindowHandles.
                    if (--counter <= 0) {
                        StepAction action = new StepAction("close_window_test_play", "index", index);
                        addToStep(action);
                        currentStep.setCandidate("index=" + index);
                        currentStep.setIntelligentPlayCandidates("");
                        driver.switchTo().window(handle);
                        driver.close();
                        driver.switchTo().window(mainWindowHandle);
                        RBMLog.log(monitorID + " Close Window with index=" + index + " - Success");
                        return;
                    }
                }
            }

            // check for the name
            if (name != null && !name.isEmpty() && !(name.equals("mainwindow") || name.equals("content")) && driver.getWindowHandles().contains(name)) {
                StepAction action = new StepAction("close_window_test_play", "name", name);
                addToStep(action);
                currentStep.setCandidate("name=" + name);
                currentStep.setIntelligentPlayCandidates("");
                driver.switchTo().window(name);
                driver.close();
                driver.switchTo().window(mainWindowHandle);
                RBMLog.log(monitorID + " Close Window with name=" + name + " - Success");
                return;
            }

            // Reached only when no title, index or name matched. The first available candidate is
            // recorded so the report names what was tried.
            Properties identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
            StepAction action = new StepAction("close_window_test_play",
                    identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
            addToStep(action);
            currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
            currentStep.setIntelligentPlayCandidates("");
            RBMLog.log(monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");
            scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
        }
        catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
            scriptStatus.onException(e, driver);
        }
    }


    /**
     * Timer task that watches the whole playback. After playTimeOut has elapsed it reports a
     * timeout, and if no action has started for more than 120 seconds it also shuts the browser
     * down forcefully.
     */
    private class ScriptTimeoutChecker extends TimerTask {

        /**
         * This field shadows the outer WebDriver field of the same name, so inside this task
         * driver.webDriver is the browser and driver.scriptStatus is the outer status. The
         * unqualified monitorID, currentStep and lastActionStartTime still resolve to the
         * enclosing instance.
         */
        RealBrowserDriver driver = null;

        public ScriptTimeoutChecker(RealBrowserDriver d) {
            driver = d;
        }

        @Override
        public void run() {
            // validate the time out.

            long currentTime = System.currentTimeMillis();
            // Both times are in milliseconds from System.currentTimeMillis. Once the play has run
            // for playTimeOut or longer, the timeout is reported on every run of this task,
            // whether or not the hang shutdown below happened.
            if (currentTime - driver.playStartTime >= driver.playTimeOut) {
                try {
                    // Whole seconds since the last action, truncated by integer division: 150000
                    // ms gives 150, which forces a shutdown, while 120999 ms gives 120, which does
                    // not.
                    long waitTime = (currentTime - lastActionStartTime) / 1000;
                    // no action for over 120 seconds: the webdriver is assumed to hang
                    if (waitTime > 120) {
                        RBMLog.log(monitorID + "  most probably webdriver hanged for the long time send the alert.." + currentStep.getStepUrl());
                        // Marks the step unavailable with code 9003 and records the step name for
                        // the error message before the forced shutdown.
                        currentStep.setAvailability(false, 9003);
                        HashMap<String, String> errorVariables = new HashMap<String, String>();
                        errorVariables.put("stepName", currentStep.getStepName());
                        currentStep.setErrorVariables(errorVariables);
                        driver.shutDownForceFully();
                    }
                }
                catch (Exception e) {
                    RBMLog.log(monitorID + " exception while play back time out." + e.getMessage());
                }
                RBMLog.log(monitorID + "  Playback timed out for the monitor.");
                // This is reported even when the hang check threw, because the catch above only
                // logs.
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }

        }
    }

    /**
     * A session counts as active only when the RemoteWebDriver reports a non-null session id.
     */
    private boolean isSessionActive() {
        boolean isActive = false;
        try {
            SessionId sessionID = ((RemoteWebDriver) webDriver).getSessionId();
            if (sessionID != null) {
                isActive = true;
            } else {
                isActive = false;
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception while checking Session is Active : " + e.getMessage());
            RBMLog.logError(monitorID + " Exception in isSessionActive() : " + Util.getStackTrace(e));
            isActive = false;
        }
        return isActive;
    }

}
