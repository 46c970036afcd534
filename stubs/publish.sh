#!/usr/bin/env bash
# Stand-in for publishing an ourApp release: builds DIR/ourapp-VERSION-<os suffix>.jar from
# stubs/OurApp.java (Implementation-Version: VERSION), and copies target/ourapp-launcher.jar to
# DIR/ourapp-launcher-VERSION.jar when that jar exists. Usage: stubs/publish.sh VERSION DIR
set -euo pipefail
version=$1
dir=$2
stubs=$(cd "$(dirname "$0")" && pwd)
case "$(uname -m)" in
    aarch64|arm64) suffix=linux-arm64 ;;
    *) suffix=linux-x64 ;;
esac
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$dir"
javac -d "$work/classes" "$stubs/OurApp.java"
printf 'Main-Class: OurApp\nImplementation-Version: %s\n' "$version" > "$work/manifest"
jar cfm "$dir/ourapp-$version-$suffix.jar" "$work/manifest" -C "$work/classes" .
if [ -f "$stubs/../target/ourapp-launcher.jar" ]; then
    cp "$stubs/../target/ourapp-launcher.jar" "$dir/ourapp-launcher-$version.jar"
fi
echo "published $version to $dir"
