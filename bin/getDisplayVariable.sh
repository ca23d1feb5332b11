#!/bin/sh
# Prints the X display that the real browser uses: DISPLAY when it is set, else the first X
# server's socket under /tmp/.X11-unix, else :0. The agent runs it from its home.
if [ -n "$DISPLAY" ]; then
    echo "$DISPLAY"
    exit 0
fi
for s in /tmp/.X11-unix/X*; do
    [ -S "$s" ] && echo ":${s##*X}" && exit 0
done
echo ":0"
