#!/bin/sh
# Installs the host from Debian's packages, and a stand-in SDK platform android-23 (Debian packages none):
# its descriptors and an empty android.jar, enough for the Android plugin to configure a build.
set -e
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q gradle libgradle-android-plugin-java android-sdk-build-tools \
    libjaxb-api-java libjaxb-java
platform=/usr/lib/android-sdk/platforms/android-23
mkdir -p $platform
cp "$(dirname "$0")"/android-23/* $platform/
mkdir -p /tmp/empty && jar cMf $platform/android.jar -C /tmp/empty .
