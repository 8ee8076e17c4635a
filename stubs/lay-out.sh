#!/usr/bin/env bash
# Lays out a stand-in WinTVCap_GUI in the folder given, so that Clickfinder2WinTVCap_GUI runs here without
# WinTVCap_GUI: the install folder app (WinTVCap_GUI's setting "path") with the stand-in jars and INI files,
# and the data dir home/.WinTVCap_GUI with WinTVCap_GUI's settings. The program's Windows paths become file
# names with backslashes here, e.g. the file "app\packages\Version.jar" beside the folder app.
# Usage: bash stubs/lay-out.sh FOLDER; then start the program with -Duser.home=FOLDER/home and stubs/ on PATH.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
app=$dir/app
mkdir -p "$app" "$dir/classes" "$dir/home/.WinTVCap_GUI"
javac -d "$dir/classes" "$stubs/version/Version.java" "$stubs/schedule/ScheduleRecordTasks.java" \
  "$stubs/utils/WinTVCapINIReader.java"
jar cf "$app\\packages\\Version.jar" -C "$dir/classes" version
jar cf "$app\\packages\\Utils.jar" -C "$dir/classes" utils
jar cf "$app/ScheduleRecordTasks.jar" -C "$dir/classes" schedule
cat > "$app/WinTVCap.ini" <<'INI'
; stand-in format: [Channels] of position=name lines, [Qualities] of one name a line
[Channels]
1=Das Erste (ARD)
2=ZDF
3=WDR Fernsehen
4=arte
[Qualities]
DVD
HQ
INI
touch "$app/GBRecord.exe"
printf '[Channels]\n30=Sat.1\n' > "$app/direct.ini"
cat > "$dir/home/.WinTVCap_GUI\\WinTVCap_GUI.set" <<SET
path=$app
wintvcappath=$app/WinTVCap.exe
gbrecordpath=$app/GBRecord.exe
SET
