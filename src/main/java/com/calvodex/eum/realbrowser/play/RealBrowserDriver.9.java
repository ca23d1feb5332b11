package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * RealBrowserDriver provides api and wrapper around Selenium WebDriver calls
 * used during playback.
 *
 */
public class RealBrowserDriver {
    /**
     * Selenium Webdriver
     */
    protected WebDriver driver;

    /**
     * Companion Class of Real Browser Driver, notified on playback exceptions
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);

    /**
     * Monitor ID, used to differentiate monitor's logs
     */
    public String monitorID = "0";

    /**
     * This variable holds the current step object.
     */
    protected TransactionStep currentStep = null;

    /**
     * Denotes whether playback is in progress. The test play methods executed via RealBrowserDriver
     * act only in playback mode
     */
    protected boolean playOn = true;

    /**
     * Intelligent play back
     *
     * When set, the first visible candidate is used without testing the remaining candidates.
     */

    private boolean isIntelligentPlay = false;


    /**
     * Shortcut used by every test-play action. It passes false for the screenshot flag, so
     * intelligent play may return the first visible candidate early.
     */
    private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link) {
        return findValidCandidate(action, id, name, css, xpath, link, false);
    }

    /**
     * Tries the locators in a fixed order: id, name, linktext, css, then each xpath. The first one
     * whose element is found and visible supplies "identifier", "value" and "webelement". The
     * others are still probed so that every visible locator is listed under
     * "intelligentPlayCandidates". Returns null when none is visible or anything unexpected is
     * thrown.
     */
    private Properties findValidCandidate(String action, String id, String name, String css,
                                          String xpath, String link, boolean updateScriptInScreenShotDc) {
        // All five locator strings must be non-null, because length() is called on each. A null
        // lands in the outer catch and gives the same null result as "not found".
        try {
            Properties candidateProps = new Properties();
            boolean smartPlayCandidatePicked = false;
            // The list starts with the separator and every entry ends with one. For example, a
            // visible id "q" and name "search" give "#SEP#id=q#SEP#name=search#SEP#".
            StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
            // Each locator has its own try, so a lookup error on one locator is logged and the
            // next locator is still tried.
            if (id.length() > 0) {
                try {
                    By by = getIdentifier("id", id);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - id - " + id + " : failed");
                    } else {
                        if (waitForElementVisibility(webElement)) {
                            smartPlayCandidatePicked = true;
                            candidateProps.put("identifier", "id");
                            candidateProps.put("value", id);
                            candidateProps.put("webelement", webElement);
                            // The early return happens only when intelligent play is on and no
                            // screenshot update was asked for. That result has no
                            // "intelligentPlayCandidates" key, so callers read null from
                            // getProperty.
                            if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                return candidateProps;
                            }
                            intelligentPlayCandidates.append("id=").append(id).append("#SEP#");

                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(id=\"" + id + "\")" + e);
                }
            }
            if (name.length() > 0) {
                try {
                    By by = getIdentifier("name", name);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - name - " + name + " : failed");
                    } else {
                        boolean VisiblityStatus = waitForElementVisibility(webElement);
                        // Once a candidate is picked, later locators can no longer replace it.
                        // They are still checked for visibility so they can join the candidate
                        // list.
                        if (!smartPlayCandidatePicked) {
                            if (VisiblityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "name");
                                candidateProps.put("value", name);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            } else if (driver.findElements(by).size() > 1) {
                                RBMLog.log(monitorID + " Handle multiple elements identified for " + by);
                            }
                        }
                        // Only visible elements are listed, whether or not this locator became the
                        // picked candidate.
                        if (VisiblityStatus) {
                            intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(name=\"" + name + "\")" + e);
                }
            }
            if (link.length() > 0) {
                try {
                    By by = getIdentifier("linktext", link);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - linktext - " + link + " : failed");
                    } else {
                        boolean VisiblityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (VisiblityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "linktext");
                                candidateProps.put("value", link);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            } else if (driver.findElements(by).size() > 1) {
                                RBMLog.log(monitorID + "Handle multiple elements for " + by);
                            }
                        }
                        if (VisiblityStatus) {
                            intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(link=\"" + link + "\")" + e);
                }
            }
            // Css has no multiple-match check. An invisible css match is simply skipped.
            if (css.length() > 0) {
                try {
                    By by = getIdentifier("css", css);
                    WebElement webElement = checkForElementPresence(by);
                    if (webElement == null) {
                        RBMLog.log(monitorID + " SmartPlayBack : " + action + " - css - " + css + " : failed");
                    } else {
                        boolean VisiblityStatus = waitForElementVisibility(webElement);
                        if (!smartPlayCandidatePicked) {
                            if (VisiblityStatus) {
                                smartPlayCandidatePicked = true;
                                candidateProps.put("identifier", "css");
                                candidateProps.put("value", css);
                                candidateProps.put("webelement", webElement);
                                if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                    return candidateProps;
                                }
                            }
                        }
                        if (VisiblityStatus) {
                            intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
                        }
                    }
                } catch (Exception e) {
                    RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(css=\"" + css + "\")" + e);
                }
            }
            if (xpath.length() > 0) {
                // One xpath argument may hold several expressions joined by "#XPATH#". Empty
                // pieces are ignored.
                String[] xpaths = xpath.split("#XPATH#");
                StringBuffer intelligentXPath = new StringBuffer();
                HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
                for (String xPath : xpaths) {
                    if (xPath.length() > 0) {
                        // Drops everything up to and including "xpath=" (6 characters), so
                        // "xpath=//div" becomes "//div". The marker is searched anywhere in the
                        // piece, not only at its start.
                        if (xPath.indexOf("xpath=") != -1) {
                            xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
                        }
                        try {
                            By by = getIdentifier("xpath", xPath);
                            WebElement webElement = checkForElementPresence(by);
                            if (webElement == null) {
                                RBMLog.log(monitorID + " SmartPlayBack : " + action + " - xpath - " + xPath + " : failed");
                            } else {
                                boolean VisiblityStatus = waitForElementVisibility(webElement);
                                if (!smartPlayCandidatePicked) {
                                    if (VisiblityStatus) {
                                        smartPlayCandidatePicked = true;
                                        candidateProps.put("identifier", "xpath");
                                        candidateProps.put("value", xPath);
                                        candidateProps.put("webelement", webElement);
                                        if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                            return candidateProps;
                                        }
                                    } else {
                                        // An xpath is kept for an indexed retry only when nothing
                                        // has been picked yet and it matched more than one
                                        // element, none of them visible here. The stored value is
                                        // its match count.
                                        if (driver.findElements(by).size() > 1) {
                                            RBMLog.log(monitorID + " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
                                            preciseXpaths.put(xPath, driver.findElements(by).size());
                                        }
                                    }
                                }
                                if (VisiblityStatus) {
                                    intelligentXPath.append(xPath).append("#XPATH#");
                                }
                            }
                        } catch (Exception e) {
                            RBMLog.log(monitorID + " SmartPlayBack : Exception while finding valid candidate(xPath=\"" + xPath + "\")" + e);
                        }
                    }
                }
                // The indexed retry runs only after every xpath piece has been probed, and only if
                // no earlier locator or xpath succeeded.
                if (!smartPlayCandidatePicked) {
                    if (preciseXpaths.size() > 0) {
                        // This replaces candidateProps outright, which is harmless because nothing
                        // was picked yet. If the retry finds nothing visible, the flag stays false
                        // and null is returned below.
                        candidateProps = findPreciseXPath(preciseXpaths);
                        if (candidateProps.containsKey("webelement")) {
                            smartPlayCandidatePicked = true;
                            // The retry's working list is moved into this method's xpath list, and
                            // the key is removed so it never reaches callers.
                            if (candidateProps.containsKey("intelligentXPath")) {
                                intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
                                candidateProps.remove("intelligentXPath");
                            }
                            if (isIntelligentPlay && !updateScriptInScreenShotDc) {
                                return candidateProps;
                            }
                        }
                    }
                }
                // Visible xpaths appear as one entry with their own separators, e.g.
                // "xpath=//a#XPATH#//b#XPATH##SEP#".
                if (intelligentXPath.toString().length() > 0) {
                    intelligentPlayCandidates.append("xpath=").append(intelligentXPath).append("#SEP#");
                }
            }
            if (!smartPlayCandidatePicked) {
                return null;
            }
            // Added only on the full-scan path, after all locators were probed.
            candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
            return candidateProps;
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while finding valid candidate is  :::::: " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
            return null;
        }
    }

    /**
     * For each xpath with N matches, tries "xpath[2]" through "xpath[N]" and stops at the first
     * one that is displayed. Index 1 is never tried. The candidate comes from the first xpath that
     * yields a displayed element in HashMap iteration order, which is unspecified. Exceptions are
     * not caught here; they reach the outer catch of findValidCandidate.
     */
    private Properties findPreciseXPath(HashMap<String, Integer> xpaths) {
        Properties candidateProps = new Properties();
        StringBuffer intelligentXPath = new StringBuffer();
        Set<String> set = xpaths.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String xpath = it.next().toString();
            RBMLog.log(monitorID + " Find Precise XPATH for " + xpath);
            int size = xpaths.get(xpath);
            for (int i = 1; i < size; i++) {
                // Example: "//a" with 3 matches is tried as "//a[2]" and then "//a[3]".
                String newXPath = xpath + "[" + (i + 1) + "]";
                By by = getIdentifier("xpath", newXPath);
                WebElement webElement = checkForElementPresence(by);
                if (webElement == null) {
                    RBMLog.log(monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
                } else {
                    if (webElement.isDisplayed()) {
                        // Later xpaths that also yield a displayed element do not override the
                        // chosen candidate. They are only added to the list.
                        if (!candidateProps.containsKey("webelement")) {
                            candidateProps.put("identifier", "xpath");
                            candidateProps.put("value", newXPath);
                            candidateProps.put("webelement", webElement);
                        }
                        intelligentXPath.append(newXPath).append("#XPATH#");
                        break;
                    }
                }
            }
        }
        // Callers detect success by the "webelement" key, not by this list.
        if (intelligentXPath.length() > 0) {
            candidateProps.put("intelligentXPath", intelligentXPath.toString());
        }
        return candidateProps;
    }

    /**
     * Fallback when no locator produced a visible element: picks the first non-blank locator
     * without touching the page. The order here is id, name, css, linktext, title, index, xpath,
     * which differs from findValidCandidate. Whitespace-only values count as blank. If all are
     * blank the result is empty, so callers read null for both keys and record "null=null".
     */
    private Properties getFirstAvailableCandidate(String id, String name, String css,
                                                  String xpath, String link, String title, String index) {
        try {
            Properties firstAvailableCandidate = new Properties();
            if (id != null && id.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "id");
                firstAvailableCandidate.put("value", id);
            } else if (name != null && name.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "name");
                firstAvailableCandidate.put("value", name);
            } else if (css != null && css.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "css");
                firstAvailableCandidate.put("value", css);
            } else if (link != null && link.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "linktext");
                firstAvailableCandidate.put("value", link);
            } else if (title != null && title.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "title");
                firstAvailableCandidate.put("value", title);
            } else if (index != null && index.trim().length() > 0) {
                firstAvailableCandidate.put("identifier", "index");
                firstAvailableCandidate.put("value", index);
            } else if (xpath != null && xpath.trim().length() > 0) {
                // Only the first non-blank xpath piece is used. Its "xpath=" prefix, if any, is
                // left in place.
                String[] xpaths = xpath.split("#XPATH#");
                for (String availableXpath : xpaths) {
                    if (availableXpath.trim().length() > 0) {
                        firstAvailableCandidate.put("identifier", "xpath");
                        firstAvailableCandidate.put("value", availableXpath);
                        break;
                    }
                }
            }
            return firstAvailableCandidate;
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while getting first available candidate is  :::::: " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
            return null;
        }
    }

    /**
     * Attaches a new action with the given locator to the current step. The test-play fallbacks
     * use this so a step whose element was not found still shows the attempted action.
     */
    public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
        StepAction action = null;
        action = new StepAction(actionName, identifier, value);
        action.setDisplayName(displayName);
        addToStep(action);
    }

    /**
     * Builds the same "#SEP#"-framed list as findValidCandidate, but from the raw arguments
     * without checking the page. The order is id, name, linktext, css, xpath, title, index. Values
     * are tested with isEmpty, so whitespace-only values are included. With every value empty the
     * result is just "#SEP#".
     */
    private String getFormattedIntelliPlayCandidates(String id, String name, String css,
                                                     String xpath, String link, String title, String index) {
        StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");
        try {
            if (id != null && !id.isEmpty()) {
                intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
            }
            if (name != null && !name.isEmpty()) {
                intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
            }
            if (link != null && !link.isEmpty()) {
                intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
            }
            if (css != null && !css.isEmpty()) {
                intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
            }
            if (xpath != null && !xpath.isEmpty()) {
                // The whole xpath argument goes in unsplit, with any "#XPATH#" separators and
                // "xpath=" prefixes intact.
                intelligentPlayCandidates.append("xpath=").append(xpath).append("#SEP#");
            }
            if (title != null && !title.isEmpty()) {
                intelligentPlayCandidates.append("title=").append(title).append("#SEP#");
            }
            if (index != null && !index.isEmpty()) {
                intelligentPlayCandidates.append("index=").append(index).append("#SEP#");
            }
        } catch (Exception e) {
            RBMLog.log(monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e.getMessage());
            RBMLog.logError(Util.getStackTrace(e));
        }
        return intelligentPlayCandidates.toString();
    }

    /**
     * Pattern shared by the test-play actions. If a visible candidate is found, its locator and
     * candidate list are stored on the current step before the action runs. Otherwise the fallback
     * locator is stored and a NoSuchElementException is passed to scriptStatus rather than thrown.
     * Every other exception also goes to scriptStatus, so these methods return normally.
     * currentStep must be set before the call.
     */
    public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        // Outside playback mode the call does nothing, and nothing is recorded on the step.
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                // The action is replayed through the chosen identifier and value, not through the
                // element already located during the search.
                clickElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("click_element", displayName, identifier, value);
                RBMLog.log(monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);
                // The failure is reported only after the step has received its candidate and
                // action, so the step carries the locator that was attempted.
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                doubleClickElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("click_element", displayName, identifier, value);
                RBMLog.log(monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Holds the sequence number of the most recent mouseOverInTestPlay call. It is set before the
     * lookup, so a failed mouse-over also updates it.
     */
    public int moverseqno = 0;

    public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link, int seqNo, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        moverseqno = seqNo;
        try {
            Properties candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");
                mouseOver(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);
                RBMLog.log(monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }

        } catch (Exception e) {
            scriptStatus.onException(e, driver);
            return;
        } finally {
            // Runs on the found, not-found and exception paths alike, including after the return
            // in the catch.
            removeFromStep(action);
        }
    }

    public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            RBMLog.log(monitorID + " not in play mode");
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                showContextMenu(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("context_menu", displayName, identifier, value);
                RBMLog.log(monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for check element test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                checkElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");

                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                setActionInTestPlay("check_element", displayName, identifier, value);
                RBMLog.log(monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }

    public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
        if (!playOn) {
            return;
        }
        StepAction action = null;
        try {
            Properties candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);
            if (candidateProps != null) {
                String identifier = (String) candidateProps.get("identifier");
                String value = (String) candidateProps.get("value");
                RBMLog.log(monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
                uncheckElement(identifier, value, displayName, "");
            } else {
                Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
                String identifier = (String) firstAvailableCandidate.get("identifier");
                String value = (String) firstAvailableCandidate.get("value");
                currentStep.setCandidate(identifier + "=" + value);
                currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
                // Unlike the other test-play actions, no action is added to the step before the
                // failure is reported.
                RBMLog.log(monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);
                scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
            }
        } catch (Exception e) {
            scriptStatus.onException(e, driver);
        }
    }
}
