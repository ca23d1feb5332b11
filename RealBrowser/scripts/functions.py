# The script vocabulary of the browser agent, mapped onto RealBrowserDriver.
#
# RealBrowserExecutor runs "from functions import RBMDriver", "driver = RBMDriver()" and then every
# line of the recorded script prefixed with "driver.", so each script command is a method call on
# RBMDriver. All arguments arrive as strings. A name not defined here goes to the RealBrowserDriver
# method of that name, e.g. assertTitle("Home") or selectWindowByName("help").
from com.calvodex.eum.realbrowser.play import RealBrowserDriver


class RBMDriver(object):

    def __init__(self):
        self.driver = RealBrowserDriver.getInstance()

    def __getattr__(self, name):
        return getattr(self.__dict__["driver"], name)

    # settings written by RealBrowserExecutor before the script
    def set_locId(self, locId):
        self.driver.setLocId(locId)

    def set_collectionTime(self, collectionTime):
        self.driver.setCollectionTime(collectionTime)

    def set_script_file_name(self, name):
        self.driver.setScriptFileName(name)

    def set_scriptid(self, scriptId):
        self.driver.setScriptID(scriptId)

    def set_monitorid(self, monitorId):
        self.driver.setMonitorID(monitorId)

    def set_screenshot_dc(self, status):
        self.driver.setScreenShotDc(status)

    def set_store_html(self, status):
        self.driver.setHTMLContentRequiredStatus(status)

    def set_store_screenshot(self, status):
        self.driver.setTroubleScreenshotRequiredStatus(status)

    def captureJSError(self, status):
        self.driver.captureJSErrors(status)

    def isTestPlay(self, status):
        self.driver.isTestPlayBack(status)

    def set_Current_Status(self, status):
        self.driver.setCurrentStatus(status)

    def set_block_domains(self, domains):
        self.driver.setBlockDomains(domains)

    def set_auth_credentials(self, domain, userName, password):
        self.driver.setAuthDetails(domain, userName, password)

    def set_resolution(self, x, y):
        self.driver.setResolution(x, y)

    def set_browser_version(self, version):
        self.driver.setBrowserVersion(version)

    def set_accept_untrusted_certificate(self, status):
        self.driver.setAcceptUntrustedCertificates(status)

    def set_browser(self, browser):
        self.driver.setBrowser(browser)

    def set_think_time(self, seconds):
        self.driver.setThinkTime(seconds)

    def set_page_load_timeout(self, seconds):
        self.driver.setPageLoadTimeout(seconds)

    def set_secret_key(self, key):
        self.driver.setSecretKey(key)

    def update_intelligent_play_candidates(self, status):
        self.driver.updateIntelligentPlayCandidates(status)

    # steps and pages
    def begin_step(self, stepId, stepName, capturedURL=""):
        self.driver.beginStep(stepId, stepName, capturedURL)

    def load_page(self, url):
        self.driver.loadPage(url)

    def wait_for_page_to_load(self, timeout=""):
        self.driver.waitForPageLoad(timeout)

    def verify_page_load_status(self):
        self.driver.verifyPageLoadStatus()

    def shutdown(self):
        self.driver.shutDown()


def _element_command(method, locatorType, count):
    # <command>_by_<locator>(value, ...): the locator value, then the method's other arguments in
    # order (display name last but one, intelligent play candidates last); missing ones are empty.
    def command(self, value, *args):
        args = list(args) + [""] * (count - len(args))
        getattr(self.driver, method)(locatorType, value, *args)
    return command


for _prefix, _method, _count in (("click_element_by_", "clickElement", 2),
                                 ("double_click_by_", "doubleClickElement", 2),
                                 ("mouse_over_by_", "mouseOver", 2),
                                 ("context_menu_by_", "showContextMenu", 2),
                                 ("check_by_", "checkElement", 2),
                                 ("uncheck_by_", "uncheckElement", 2),
                                 ("focus_by_", "focus", 2),
                                 ("set_text_by_", "setText", 3),
                                 ("type_keys_by_", "typeKeys", 3),
                                 ("set_password_by_", "setPassword", 3)):
    for _locatorType in ("id", "name", "linktext", "css", "xpath"):
        setattr(RBMDriver, _prefix + _locatorType, _element_command(_method, _locatorType, _count))
