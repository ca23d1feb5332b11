#!/bin/sh
# Starts the browser agent (com.calvodex.eum.realbrowser.agent.RealBrowserAgent) in the background
# and returns at once. RBMAgentController runs it from the RealBrowser folder of the agent home:
#   sh startRealBrowserAgent.sh <DISPLAY> [killRealBrowserAgent]
# killRealBrowserAgent first stops the browser agent this script started last.
# Class path: EUM_CLASSPATH (the controller passes its own), else the -cp of the calling java.
cd "$(dirname "$0")" || exit 1
HOME_DIR=$(cd .. && pwd)
PID_FILE=$(pwd)/rbmagent.pid

if [ "$2" = "killRealBrowserAgent" ] && [ -f "$PID_FILE" ]; then
    PID=$(cat "$PID_FILE")
    if grep -q RealBrowserAgent "/proc/$PID/cmdline" 2>/dev/null; then
        kill "$PID"
        i=0
        while kill -0 "$PID" 2>/dev/null && [ $i -lt 20 ]; do sleep 0.5; i=$((i + 1)); done
    fi
    rm -f "$PID_FILE"
fi

[ -n "$1" ] && DISPLAY=$1 && export DISPLAY
# Selenium Manager must never download a driver or browser.
SE_OFFLINE=true
export SE_OFFLINE

JAVA=$(readlink "/proc/$PPID/exe" 2>/dev/null)
case "$JAVA" in */java) ;; *) JAVA=java ;; esac
CP=$EUM_CLASSPATH
if [ -z "$CP" ] && [ -r "/proc/$PPID/cmdline" ]; then
    CP=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | awk 'f { print; exit } /^(-cp|-classpath|--class-path)$/ { f = 1 }')
fi

# Relative class path entries are taken from the agent home, the calling java's working directory.
cd "$HOME_DIR" || exit 1
mkdir -p logs
nohup "$JAVA" -Deum.home="$HOME_DIR" -Djava.awt.headless=true -Dpython.cachedir.skip=true -cp "$CP" \
    com.calvodex.eum.realbrowser.agent.RealBrowserAgent \
    > logs/realbrowseragent.out 2>&1 < /dev/null &
echo $! > "$PID_FILE"
exit 0
