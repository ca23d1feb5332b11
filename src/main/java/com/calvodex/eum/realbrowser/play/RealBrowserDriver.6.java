package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.RBMLog;
import com.calvodex.eum.util.Util;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Plays back recorded browser actions such as clicking, typing, selecting and clearing, plus the
 * intelligent play fallback that looks for replacement element locators when an action fails.
 */
public class RealBrowserDriver {
    /**
     * One-shot switch read by setPassword and reset after its use.
     */
    private boolean isSetPasswordByTypeKeys = false;
    protected WebDriver driver;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    public String monitorID = "0";
    private boolean isScreenShotDc;
    private boolean isTestPlayBack;

    private boolean updateScriptFromIntelligentPlay = false;
    /**
     * Holds one entry per action whose locator was replaced during intelligent play.
     * updateScriptFromIntelligentPlay is set whenever an entry is added.
     */
    private ArrayList<Properties> updateScriptPropsList = new ArrayList<>();
    private boolean updateScriptInScreenShotDc = false;
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    private boolean retryAction = false;
    private boolean isIntelligentPlay = false;
    private String secretKey = "";

    /**
     * Returns null when playback has stopped or the identifier type is not one of id, name, css,
     * linktext, partiallinktext or xpath. Note that "link" is not accepted here, only "linktext".
     */
    public By getIdentifier(String identifier, String value) {

        if (!this.playOn)
            return null;
        try {
            By by = null;
            if (identifier.equals("id"))
                by = By.id(value);
            else if (identifier.equals("name"))
                by = By.name(value);
            else if (identifier.equals("css"))
                by = By.cssSelector(value);
            else if (identifier.equals("linktext"))
                by = By.linkText(value);
            else if (identifier.equals("partiallinktext"))
                by = By.partialLinkText(value);
            else if (identifier.equals("xpath"))
                by = By.xpath(value);
            return by;
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while getIdentifier " + identifier + "=" + value
                    + " is  :::::: " + this.getExceptionMessage(e));
            return null;

        }
    }

    /**
     * Builds a "type=value" locator string. linktext is written with the "link=" prefix. Other
     * types, such as partiallinktext, return the value unchanged, for example ("partiallinktext",
     * "Home") gives "Home".
     */
    public String getLocator(String locatorType, String locator) {
        try {
            if (locatorType.equals("id"))
                locator = "id=" + locator;
            else if (locatorType.equals("name"))
                locator = "name=" + locator;
            else if (locatorType.equals("linktext"))
                locator = "link=" + locator;
            else if (locatorType.equals("css"))
                locator = "css=" + locator;
            else if (locatorType.equals("xpath"))
                locator = "xpath=" + locator;
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while getLocator " + locatorType + "=" + locator
                    + " is  :::::: " + this.getExceptionMessage(e));
        }
        return locator;
    }
    /**
     * The background is toggled three times between red and the original colour, with 20 ms after
     * each change, which is about 120 ms in total. The original colour is restored last.
     */
    public static void flash(WebElement element, WebDriver driver) {

        JavascriptExecutor js = ((JavascriptExecutor) driver);
        String bgcolor = element.getCssValue("backgroundColor");
        for (int i = 0; i < 3; i++) {
            changeColor("rgb(200,0,0)", element, js);
            changeColor(bgcolor, element, js);
        }
    }

    public static void changeColor(String color, WebElement element, JavascriptExecutor js) {
        // The colour is inserted into a single-quoted JavaScript string literal.
        js.executeScript("arguments[0].style.backgroundColor = '" + color + "'", element);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }

    public void startIntelligentPlay(String action, String failedIdentifierType, String failedIdentifierValue) {
        RBMLog.log(this.monitorID +" Intelligent play took over for action \"" + action
                + "\" for failed Identifier - \"" + failedIdentifierType + "\" and failed identifier Value - \""
                + failedIdentifierValue + "\"");
        // The shorter driver timeout keeps each candidate probe from waiting the full element
        // timeout. The finally block always restores the long timeout and clears the intelligent
        // play flag, even when the replay throws.
        this.setDriverMiniTimeOut();
        Long intelligentPlayStartTime = System.currentTimeMillis();
        this.isIntelligentPlay = true;
        // These start as the failed locator, so when no working candidate is found the action is
        // replayed with the original identifier and value.
        String identifier=failedIdentifierType;
        String value=failedIdentifierValue;
        try {
            JSONObject availableCandidates;
            StepAction currentAction = this.scriptStatus.getCurrentAction();
            currentAction.setIntelligentPlayProgress(true);
            availableCandidates = currentAction.getIntelligentPlayCandidates();
            if(availableCandidates != null ) {
                // org.json getString throws when a key is absent, so candidate JSON missing any of
                // id, name, css, xpath or link ends in the catch block and is reported as an
                // exception.
                Properties validCandidates = this.findValidCandidate(action,
                        availableCandidates.getString(
                                "id"),
                        availableCandidates.getString(
                                "name"),
                        availableCandidates.getString(
                                "css"),
                        availableCandidates.getString(
                                "xpath"),
                        availableCandidates.getString(
                                "link"));
                if (validCandidates != null && validCandidates.get("webelement")!=null) {
                     identifier = validCandidates.getProperty("identifier");
                     value = validCandidates.getProperty("value");
                    RBMLog.log(this.monitorID + " New candidates found in intelligent play - " + identifier + " - " + value);
                    Properties updateScriptProps = new Properties();
                    updateScriptProps.put("stepId", this.currentStep.getStepId().toString());
                    updateScriptProps.put("failedAction", action);
                    updateScriptProps.put("failedIdentifierType", failedIdentifierType);
                    updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
                    updateScriptProps.put(identifier, value);
                    if (isScreenShotDc && updateScriptInScreenShotDc) {
                        HashMap scriptIdentifiedCandidates = this.getFirefoxElementProperties(identifier, value);
                        String newId =(scriptIdentifiedCandidates.get("id") != null ? ((String)scriptIdentifiedCandidates.get("id"))
                                .replaceAll("\n", "") : "");
                        String newName = (scriptIdentifiedCandidates.get(
                                "name") != null ? ((String)scriptIdentifiedCandidates.get("name")).replaceAll("\n",
                                "") : "");
                        String newLinkText = (scriptIdentifiedCandidates.get(
                                "linktext") != null ? ((String)scriptIdentifiedCandidates.get("linktext")).replaceAll("\n",
                                "") : "");
                        String newCSS =(scriptIdentifiedCandidates.get("css") != null ? ((String)scriptIdentifiedCandidates.get("css"))
                                .replaceAll("\n", "") : "");
                        String newXpath = (scriptIdentifiedCandidates.get(
                                "xpath") != null ? ((String)scriptIdentifiedCandidates.get("xpath")).replaceAll("\n",
                                "") : "");
                        Properties validCandidateProps = this.findValidCandidate(action, newId,
                                newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);
                        // When the freshly read element properties give no usable candidate list,
                        // the candidates already stored on the action are formatted and written
                        // back instead.
                        if (validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null
                                && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()) {
                            String validScriptCandidates = (String)validCandidateProps.get("intelligentPlayCandidates");
                            updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
                        } else {
                             newId = availableCandidates.getString("id");
                             newName = availableCandidates.getString("name");
                             newLinkText = availableCandidates.getString("link");
                             newCSS = availableCandidates.getString("css");
                             newXpath = availableCandidates.getString("xpath");
                            String intelligentPlayCandidates = this.getFormattedIntelliPlayCandidates(newId, newName,
                                    newCSS, newXpath, newLinkText, null, null);
                            updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
                        }
                    }
                    // An update is queued only when a different locator was found, or always in
                    // screenshot data collection update mode, which records the candidate list
                    // even if the locator is unchanged.
                    if ((isScreenShotDc && updateScriptInScreenShotDc) || !(identifier.equals(failedIdentifierType))
                            || !(value.equals(failedIdentifierValue))) {
                        updateScriptPropsList.add(updateScriptProps);
                        updateScriptFromIntelligentPlay = true;
                    } else if (identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)) {
                        RBMLog.log(this.monitorID +
                                " Intelligent play : failed Candidates and new candidates are same. No updation required.");
                    }
                }
            }
            String displayName = currentAction.getDisplayName();
            // The search time is added before the action is replayed, so the replay itself is not
            // counted as intelligent play time.
            this.currentStep.addIntelligentPlayTime(System.currentTimeMillis() - intelligentPlayStartTime);
            if (action.equals("click_element"))
                this.clickElement(identifier, value, displayName, "");
            else if (action.equals("double_click"))
                this.doubleClickElement(identifier, value, displayName, "");
            else if (action.equals("mouseOver"))
                this.mouseOver(identifier, value, displayName, "");
            else if (action.equals("showContextMenu"))
                this.showContextMenu(identifier, value, displayName, "");
            else if (action.equals("checkElement"))
                this.checkElement(identifier, value, displayName, "");
            else if (action.equals("uncheckElement"))
                this.uncheckElement(identifier, value, displayName, "");
            else if (action.equals("focus"))
                this.focus(identifier, value, displayName, "");
            else if (action.equals("set_text"))
                this.setText(identifier, value, currentAction.getValue(),
                        displayName, "");
            else if (action.equals("set_password"))
                this.setPassword(identifier, value, currentAction.getValue(),
                        displayName, "");
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified in intelligent play - " + e.getMessage());
            RBMLog.logError(this.monitorID + Util.getStackTrace(e));
            // Any failure during the search or the replay is reported against the current action.
            this.scriptStatus.onException(e, this.driver);
        } finally {
            this.isIntelligentPlay = false;
            this.setDriverMaxTimeOut();
        }
    }

    public void waitForElementToDisappear(String identifier, String value) {
        By by =null;
        try {
            RBMLog.log(this.monitorID +" WaitForElementToDisappear of " + identifier + "=" + value);
            if(!this.playOn){
                RBMLog.log(this.monitorID+" not in play mode");
                return;
            }
            this.beginThinkTime();
            by = getIdentifier(identifier, value);
            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            this.addToStep(action);
            action.setBy(by);
            // The element has five seconds to disappear.
            WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(5));
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while waitForElementToDisappear of " + String.valueOf(by) + " " + identifier
                    + "=" + value + " is  :::::: " + e.getMessage());
        }
    }
    private long elementVisibilityTimeout=10;
    private boolean clickViaJs=false;
    private boolean isElementVisible=false;
    public void clickElement(String identifier, String value, String displayName,
            String intelligentPlayCandidates) {
        if(!this.playOn)
            return;
        this.setLastActionTime();
        this.beginThinkTime();
        StepAction action = null;
        By by=null;
        try {
            String actionName;
            // During intelligent play the action already sits in the step, so the current action
            // is reused rather than a second one being added. This is also why the
            // startIntelligentPlay call below runs only once: the replay it triggers comes back
            // through the else branch.
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "click_element_test_play"
                        : "click_element";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                // In screenshot data collection with script updating on, every click is routed
                // through intelligent play so fresh locators get recorded for the step, even when
                // the original locator still works.
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc) {
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                // JavaScript click is used when clickViaJs was set or the element did not become
                // visible and the action asks for no retry. It fires the DOM click handler without
                // Selenium's visibility and clickability checks.
                if(clickViaJs||(!isElementVisible&&!action.isRetryRequired()))
                {
                    JavascriptExecutor executor = (JavascriptExecutor) driver;
                    executor.executeScript("arguments[0].click();", element);
                    RBMLog.log(this.monitorID +" proceeding click with JavaScript - " + identifier + " - " + value+ " : Success "+" clickViaJs "+clickViaJs+" isElement Visible "+isElementVisible);
                    // Both flags go back to their defaults after a JavaScript click, so the next
                    // click takes the native path unless they are changed again.
                    clickViaJs = false;
                    isElementVisible = true;
                }
                else
                {
                    waitForElementToBeClickable(by);
                    element.click();
                    RBMLog.log(this.monitorID +" clickElement - " + identifier + " - " + value+ " : Success");
                }
            }
            // The same previous-action marker is recorded after every successful text entry or
            // click.
            this.setPreviousAction("otpl");

        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while clickElement of " + String.valueOf(by) + " " + identifier + "="
                    + value + " is  :::::: " + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }

    }

    /**
     * True when the element's type attribute, read as a case-insensitive pattern, is found within
     * the word "file". For example "FILE" gives true, "text" gives false, and a missing type
     * attribute gives false.
     */
    public boolean checkFileType(WebElement element){

        String elementType = element.getAttribute("type");
        if(elementType==null)return false;
        Pattern pattern = Pattern.compile(elementType, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher("file");
        if (matcher.find())
            return true;
        return false;
    }

    public void setOtpAndSubmit(String otpInputIdentifier,String submitButtonIdentifier){

        if(!this.playOn)
            return;
        try {
            // The limit of 2 splits only at the first '=', so a value may contain '='. For example
            // "xpath=//input[@a='b']" gives "xpath" and "//input[@a='b']". An identifier without
            // '=' makes the method do nothing.
            String[] firstIdentifier = otpInputIdentifier.split("=", 2);
            String[] secondIdenitifier = submitButtonIdentifier.split("=", 2);
            boolean elementPresence = false;
            if (firstIdentifier.length == 2 && secondIdenitifier.length == 2) {
                By by = this.getIdentifier(firstIdentifier[0], firstIdentifier[1]);
                if (this.waitForElementPresence(by)) {
                    // At most two attempts are made to enter the OTP and submit it.
                    for (int i = 0; i < 2; i++) {
                        {
                            this.setText(firstIdentifier[0], firstIdentifier[1], "setOtpForTransaction", "", "");
                            this.clickElement(secondIdenitifier[0], secondIdenitifier[1], "", "");
                            if (!this.playOn)
                                return;
                            StepAction action = this.scriptStatus.getCurrentAction();
                            // After the clickElement above, the current action is the submit
                            // click, so this is the submit button's locator.
                            By previousElement = action.getBy();
                            try {
                                elementPresence = true;
                                try {
                                    // presenceOfElementLocated returns at once if the button is
                                    // still there, which triggers a retry. Only when the button
                                    // stays absent for the whole elementVisibilityTimeout (10
                                    // seconds by default) does the wait throw, and that is taken
                                    // as the OTP having been accepted.
                                    WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(elementVisibilityTimeout));
                                    wait.until(ExpectedConditions.presenceOfElementLocated(previousElement));
                                } catch (Exception e) {
                                    /* The last element is gone, so the otp was accepted */
                                    elementPresence = false;
                                }
                            } catch (Exception e) {
                                RBMLog.log(this.monitorID +" Exception while getting the presence of last action in setting the otp " + e.getMessage());
                             }
                            if (!elementPresence) {
                                RBMLog.log(this.monitorID +" Last performed element " + previousElement
                                        + "is not present on the page, means otp authentication successful, so not going to retry ");
                                return;
                            } else {
                                RBMLog.log(this.monitorID +" Going to retry otp as last performed element " + previousElement
                                        + "is present on the page");
                            }
                        }
                    }
                } else {
                    RBMLog.log(this.monitorID +" Element for the otp is not present, so need to proceed to next action ");
                    return;
                }
            }
        }catch (Exception e) {
            RBMLog.log(this.monitorID +"exception in setOTPAndClick "+ Util.getStackTrace(e));
            return;
        }
    }
    public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates) {
        if(!this.playOn)return;

        this.beginThinkTime();
        // Only when the isAPM system property is true does the text pass through
        // RealBrowserUtil.checkFunction before it is typed.
        if(Boolean.getBoolean("isAPM")) {
            RBMLog.log(this.monitorID +" setText - " + identifier + " - " + text);
            text = RealBrowserUtil.checkFunction(text);
            RBMLog.log(this.monitorID +" setText - " + identifier + " - " + text+ " : Success");
        }
        StepAction action = null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "set_text_test_play" : "set_text";
                action = new StepAction(actionName, identifier, value, text);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc){
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                // File inputs are skipped because typing into them would not enter a value.
                if(!checkFileType(element)) {
                    // Any text containing this marker is replaced as a whole by a TOTP generated
                    // from the decrypted secret key. Only the length of the code is logged.
                    if (text.contains("setOtpForTransaction")) {
                        Encrypter encrypter = new Encrypter("AES", "ENCRYPTION_KEY_PLACEHOLDER");
                        text= RealBrowserUtil.getTotp(this.monitorID, encrypter.decrypt(this.secretKey));
                        RBMLog.log(this.monitorID +" setOtpForTransaction :: Length otp for the transaction is " + text.length());
                        // An all-zero code is treated as a generation failure. The action is
                        // reported as failed and nothing is typed.
                        if ("000000".equals(text)) {
                            this.scriptStatus.onException(new Exception("Error while generating TOTP"), this.driver);
                            return;
                        }

                    }
                    // Clear, then Ctrl+A, means that any text left by the page is selected and
                    // then overwritten by the typed value. The final TAB moves focus away, so
                    // handlers that run on blur or change see the new value.
                    element.clear();
                    element.sendKeys(Keys.chord(new CharSequence[] { Keys.CONTROL, "a" }));
                    element.sendKeys(new CharSequence[] { text });
                    element.sendKeys(new CharSequence[]{Keys.TAB});
                    RBMLog.log(this.monitorID +" setText - " + identifier + " - " + value+ " : Success");
                }else {
                    RBMLog.log(this.monitorID +" setText - " + identifier + " - " + value+ " : its file type so cant enter the value");
                }
            }
            this.setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while setText of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }

    }

    public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {
        if(!this.playOn)
            return;

        this.beginThinkTime();
        StepAction action = null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "set_password_test_play"
                        : "set_password";
                action = new StepAction(actionName, identifier, value, password);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc){
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            Encrypter encrypter = new Encrypter("AES", "ENCRYPTION_KEY_PLACEHOLDER");
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                // The typeKeys path types straight into the field without clearing it, without
                // waiting for visibility and without a trailing TAB.
                if(!this.isSetPasswordByTypeKeys)
                {
                    element = this.driver.findElement(by);
                    waitForElementVisibility(by);
                    element.clear();
                    element.sendKeys(Keys.chord(new CharSequence[] { Keys.CONTROL, "a" }));
                    // The recorded password is stored encrypted and is decrypted only at the
                    // moment it is typed.
                    element.sendKeys(new CharSequence[] { encrypter.decrypt(password) });
                    element.sendKeys(new CharSequence[]{Keys.TAB});
                    RBMLog.log(this.monitorID +" setText - " + identifier + " - " + value+ " : Success");
                }
                else
                {
                    element = this.driver.findElement(by);
                    element.sendKeys(Keys.CONTROL, "a");
                    element.sendKeys(encrypter.decrypt(password));
                    RBMLog.log(this.monitorID +" using typeKeys for password field ");
                    // The typeKeys mode is one-shot: the flag is reset after a single use, so
                    // later password fields take the default path.
                    this.isSetPasswordByTypeKeys = false;
                }
            }
            this.setPreviousAction("otpl");
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while setPassword of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }
    }

    public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {
        if(!this.playOn)
            return;
        this.beginThinkTime();

        StepAction action = null;
        try {
            String actionName;
            if (!this.isIntelligentPlay) {
                actionName = this.isTestPlayBack ? "select_item_test_play"
                        : "select_item";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !(intelligentPlayCandidates.isEmpty()))
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                this.addToStep(action);
                if(this.updateScriptInScreenShotDc && this.isScreenShotDc){
                    this.startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            }
            else
                action = this.scriptStatus.getCurrentAction();

            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                if (type.equals("index")) {
                    // A non-numeric typeVal throws NumberFormatException, which is reported
                    // through onException. A type other than index, value or text selects nothing
                    // and raises no error.
                    int index = Integer.parseInt(typeVal);
                    Select select = new Select(element);
                    select.selectByIndex(index);
                } else if (type.equals("value")) {
                    Select select = new Select(element);
                    select.selectByValue(typeVal);
                } else if (type.equals("text")) {
                    Select select = new Select(element);
                    select.selectByVisibleText(typeVal);
                }
            }
        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }
    }

    public void clearSelection(String identifier, String value, String displayName)
    {
        if(!this.playOn)
            return;

        this.beginThinkTime();

        StepAction action = null;
        try {
            // retryAction is set only by the finally block below. The retried call reuses the
            // current action instead of adding a duplicate to the step.
            if(!this.retryAction) {
                action = new StepAction("clear_selection", identifier, value);
                action.setDisplayName(displayName);
                this.addToStep(action);
            }
            else
            {
                this.retryAction=false;
                action = this.scriptStatus.getCurrentAction();
            }
            By by = this.getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if(waitForElementPresence(by))
            {
                element = this.driver.findElement(by);
                waitForElementVisibility(by);
                Select select = new Select(element);
                // Selenium's deselectAll throws for a select that does not allow multiple
                // selections. That exception is reported like any other action failure.
                select.deselectAll();
            }

        } catch (Exception e) {
            RBMLog.log(this.monitorID +" Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: "
                    + this.getExceptionMessage(e));
            this.scriptStatus.onException(e, this.driver);
        }
        finally
        {
            // The method calls itself again for as long as the current action reports that a retry
            // is required.
            if(this.scriptStatus.getCurrentAction().isRetryRequired())
            {
                this.retryAction=true;
                clearSelection(identifier,value,displayName);
            }
        }
    }

}
