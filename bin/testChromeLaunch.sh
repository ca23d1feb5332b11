#!/bin/sh
# Checks that Chrome can be launched through its driver; prints FINAL_RESPONSE_CODE=<code>
# (7001 = launched). The agent runs it from its home: sh bin/testChromeLaunch.sh <driver path> [DISPLAY]
# Class path: EUM_CLASSPATH, else the -cp of the calling java.
[ -n "$2" ] && DISPLAY=$2 && export DISPLAY
# Selenium Manager must never download a driver or browser.
SE_OFFLINE=true
export SE_OFFLINE

JAVA=$(readlink "/proc/$PPID/exe" 2>/dev/null)
case "$JAVA" in */java) ;; *) JAVA=java ;; esac
CP=$EUM_CLASSPATH
if [ -z "$CP" ] && [ -r "/proc/$PPID/cmdline" ]; then
    CP=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | awk 'f { print; exit } /^(-cp|-classpath|--class-path)$/ { f = 1 }')
fi

exec "$JAVA" -Djava.awt.headless=true -cp "$CP" com.calvodex.eum.agent.commframework.am.WebDriverTestRun 2 "$1"
