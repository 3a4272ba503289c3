#!/bin/bash
# The start of the app on this machine (uses the stand-ins, is none itself): starts the SSH server
# stand-in (stubs/sshd/start.sh) and the PC receiver stand-in (stubs/pc-receiver), says where they
# listen, the test user's password and the pairing text, then builds the app and runs MainActivity under
# Robolectric (com.garmetia.app.host.AppLauncher) with the host stand-ins. It prints the first screen's
# text, saves it as target/host/screen.png, then runs the commands of the file given, or else those typed
# on standard input (see AppLauncher.kt or the README), until its end.
#
#   bash stubs/android-host/start.sh [commands-file]
#
# Media served: target/host/media (filled with sample photos and a video when empty; LAUNCHER_MEDIA=DIR
# serves another folder). The PC receiver stand-in stops with this script; sshd keeps running
# (bash stubs/sshd/start.sh stop).
set -euo pipefail
commands="${1:+$(realpath "$1")}"
cd "$(dirname "$0")/../.."
out="$PWD/target/host"
mkdir -p "$out"

bash stubs/sshd/start.sh

rm -f "$out/pairing.txt" "$out/pc-receiver.log"
java stubs/pc-receiver/PcReceiver.java --port 0 --dir "$out/pc-receiver" > "$out/pairing.txt" 2> "$out/pc-receiver.log" &
receiver=$!
feeder=""
trap 'kill $receiver $feeder 2>/dev/null || true; rm -f "$out/commands.fifo"' EXIT
until grep -qs "stand-in on" "$out/pc-receiver.log"; do
    kill -0 "$receiver" 2>/dev/null || { cat "$out/pc-receiver.log" >&2; exit 1; }
    sleep 0.5
done
grep "stand-in on" "$out/pc-receiver.log"
echo "pairing text (also in $out/pairing.txt):"
cat "$out/pairing.txt"

if [ -z "$commands" ]; then
    # Standard input reaches the launcher (in surefire's forked JVM) through a named pipe.
    commands="$out/commands.fifo"
    rm -f "$commands"
    mkfifo "$commands"
    exec 3<&0
    cat <&3 > "$commands" &
    feeder=$!
fi
echo "building and starting MainActivity under Robolectric…"
LAUNCHER_COMMANDS="$commands" LAUNCHER_OUT="$out" \
    mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false < /dev/null
