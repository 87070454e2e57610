#!/usr/bin/env bash
# Builds the plug-in and the Eclipse 4.38 workbench, then starts the workbench on a workspace
# (first argument, default ./workspace), under Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
WORKSPACE=$(realpath -m "${1:-workspace}")
mvn -q -DskipTests package -pl releng/runtime -am
# A new workspace starts with its server settings pointing at the device stand-in on this machine.
SETTINGS="$WORKSPACE/.metadata/.plugins/com.zalrato.isp.tuning.ui/dialog_settings.xml"
if [ ! -e "$SETTINGS" ]; then
    mkdir -p "$(dirname "$SETTINGS")"
    cat > "$SETTINGS" <<'XML'
<?xml version="1.0" encoding="UTF-8"?>
<section name="Workbench">
	<section name="com.zalrato.isp.tuning.ui">
		<item key="ServerConfigDialog.SERVER.TYPE" value="HTTP"/>
		<item key="ServerConfigDialog.HTTP.INDEX" value="0"/>
		<item key="ServerConfigDialog.UART.NAME" value="/tmp/ttyISP0"/>
		<list key="ServerConfigDialog.HTTP.LIST">
			<item value="127.0.0.1:8080"/>
			<item value="127.0.0.1:45678"/>
		</list>
		<list key="ServerConfigDialog.CONNECTION.TYPE.LIST">
			<item value="HTTP"/>
			<item value="TCP"/>
		</list>
	</section>
</section>
XML
fi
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
