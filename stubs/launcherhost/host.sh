#!/usr/bin/env bash
# Stand-in for the download host launcherhost.example (see Host.java); not the real host.
#   host.sh start       makes the certificate and truststore in run/ if missing, starts the host
#                       on port 443 (needs root) and waits until it answers
#   host.sh stop        stops it
#   host.sh run CMD...  starts it, runs CMD, stops it, and exits with CMD's status
set -u
cd "$(dirname "$0")" || exit 1
password=launcherhost

start() {
    mkdir -p run
    if [ ! -f run/truststore.p12 ]; then
        rm -f run/host.p12 run/host.crt
        keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 \
            -dname CN=launcherhost.example -ext SAN=dns:launcherhost.example \
            -storetype PKCS12 -keystore run/host.p12 -storepass "$password" || return 1
        keytool -exportcert -alias host -keystore run/host.p12 -storepass "$password" -file run/host.crt &&
            keytool -importcert -noprompt -alias launcherhost -file run/host.crt \
                -storetype PKCS12 -keystore run/truststore.p12 -storepass "$password" || return 1
    fi
    stop
    java Host.java run/host.p12 "$password" > run/host.log 2>&1 &
    echo $! > run/host.pid
    for _ in $(seq 100); do
        grep -q listening run/host.log && return 0
        kill -0 "$(cat run/host.pid)" 2>/dev/null || break
        sleep 0.2
    done
    cat run/host.log >&2
    echo "launcherhost stand-in did not start" >&2
    stop
    return 1
}

stop() {
    [ -f run/host.pid ] || return 0
    pid=$(cat run/host.pid)
    kill "$pid" 2>/dev/null
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null && sleep 0.1; done
    rm -f run/host.pid
    return 0
}

case "${1:-}" in
start) start ;;
stop) stop ;;
run)
    shift
    start || exit 1
    (cd "$OLDPWD" && "$@")
    status=$?
    stop
    exit $status
    ;;
*) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
