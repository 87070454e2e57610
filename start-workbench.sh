#!/usr/bin/env bash
# Builds the plug-in and the Eclipse 4.38 workbench, then starts the workbench on a workspace
# (first argument, default ./workspace), under Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
WORKSPACE=$(realpath -m "${1:-workspace}")
mvn -q -DskipTests package -pl releng/runtime -am
cd releng/runtime/target/eclipse
CMD=(java -Djava.library.path=/usr/lib/jni -jar plugins/org.eclipse.equinox.launcher.jar
     -configuration configuration -data "$WORKSPACE" -consoleLog -nosplash)
if [ -z "${DISPLAY:-}" ]; then
    # No display: a virtual one, :99 unless XVFB_DISPLAY says otherwise (screenshots:
    # DISPLAY=:99 import -window root shot.png).
    export DISPLAY=":${XVFB_DISPLAY:-99}" NO_AT_BRIDGE=1
    Xvfb "$DISPLAY" -screen 0 1600x1000x24 &
    trap 'kill $!' EXIT
    sleep 1
fi
"${CMD[@]}"
