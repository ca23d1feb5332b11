#!/bin/sh
# Traceroute for the ISP latency monitor (LinuxTracerouteCollector).
# Usage: executeISPTraceroute.sh <probes> <host> <I|T|U> <port> <maxhops> [use_ipv6]
# Prints traceroute's own output on stdout. Exit 10: traceroute not installed,
# exit 11: no permission for the probe type (nothing on stdout in both cases).
PROBES=$1
HOST=$2
MODE=$3
PORT=$4
MAXHOPS=$5

TRACEROUTE=$(command -v traceroute || command -v /usr/sbin/traceroute)
if [ -z "$TRACEROUTE" ]; then
    echo "traceroute: command not found" >&2
    exit 10
fi

set -- -q "$PROBES" -m "$MAXHOPS" "-$MODE"
# The port is the destination port for TCP and UDP probes; ICMP has none.
if [ "$MODE" != "I" ]; then
    set -- "$@" -p "$PORT"
fi
if [ "$6" = "use_ipv6" ]; then
    set -- "$@" -6
fi

ERR=$(mktemp)
OUT=$("$TRACEROUTE" "$@" "$HOST" 2>"$ERR")
RC=$?
if grep -qi -e "permission denied" -e "operation not permitted" -e "requires root" "$ERR"; then
    cat "$ERR" >&2
    rm -f "$ERR"
    exit 11
fi
cat "$ERR" >&2
rm -f "$ERR"
[ -n "$OUT" ] && echo "$OUT"
exit $RC
