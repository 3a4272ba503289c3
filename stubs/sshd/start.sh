#!/bin/bash
# Stand-in for the user's computer on the SSH side: starts a real OpenSSH server (Debian's openssh-server)
# on 127.0.0.1 for the tests and the start, with its own config, host key and pid file under a state dir,
# for a dedicated local user with a fixed test password. Needs root the first time (installs the package
# if /usr/sbin/sshd is missing, creates the user). Nothing else on the machine changes.
#
#   bash stubs/sshd/start.sh          start (does nothing if already running on that port)
#   bash stubs/sshd/start.sh stop     stop it
#
# Defaults, overridable by env: SSHD_PORT=2222, SSHD_USER=garmetia-test, SSHD_PASSWORD=garmetia-test-pw,
# SSHD_STATE=/tmp/garmetia-sshd. It writes $SSHD_STATE/env (SSHD_HOST, SSHD_PORT, SSHD_USER, SSHD_PASSWORD,
# one KEY=value a line), which the JVM tests read.
set -euo pipefail
PORT="${SSHD_PORT:-2222}"
USER_NAME="${SSHD_USER:-garmetia-test}"
PASSWORD="${SSHD_PASSWORD:-garmetia-test-pw}"
STATE="${SSHD_STATE:-/tmp/garmetia-sshd}"
PID_FILE="$STATE/sshd.pid"

running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

if [ "${1:-}" = stop ]; then
    if running; then kill "$(cat "$PID_FILE")"; echo "sshd stopped"; fi
    exit 0
fi

if [ ! -x /usr/sbin/sshd ]; then
    apt-get install -y openssh-server >/dev/null || { apt-get update >/dev/null && apt-get install -y openssh-server >/dev/null; }
fi
if ! id "$USER_NAME" >/dev/null 2>&1; then
    useradd -m -s /bin/bash "$USER_NAME"
    echo "$USER_NAME:$PASSWORD" | chpasswd
fi
mkdir -p /run/sshd "$STATE"
if [ ! -f "$STATE/host_ed25519_key" ]; then
    ssh-keygen -q -t ed25519 -N '' -f "$STATE/host_ed25519_key"
fi
cat > "$STATE/sshd_config" <<CONFIG
Port $PORT
ListenAddress 127.0.0.1
HostKey $STATE/host_ed25519_key
PidFile $PID_FILE
UsePAM no
PasswordAuthentication yes
PubkeyAuthentication yes
KbdInteractiveAuthentication no
AllowUsers $USER_NAME
Subsystem sftp internal-sftp
CONFIG
printf 'SSHD_HOST=127.0.0.1\nSSHD_PORT=%s\nSSHD_USER=%s\nSSHD_PASSWORD=%s\n' "$PORT" "$USER_NAME" "$PASSWORD" > "$STATE/env"

if ! running; then
    /usr/sbin/sshd -f "$STATE/sshd_config" -E "$STATE/sshd.log"
    for _ in $(seq 50); do running && break; sleep 0.1; done
    running || { cat "$STATE/sshd.log" >&2; exit 1; }
fi
echo "sshd on 127.0.0.1:$PORT user $USER_NAME password $PASSWORD (env: $STATE/env)"
