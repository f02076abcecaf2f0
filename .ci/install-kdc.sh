#!/usr/bin/env bash
# Installs Debian's MIT Kerberos KDC tools that the Kerberos login test starts (krb5kdc, kdb5_util,
# kadmin.local); does nothing when they are already there.
set -e
if command -v /usr/sbin/krb5kdc >/dev/null && command -v /usr/sbin/kdb5_util >/dev/null \
        && command -v /usr/sbin/kadmin.local >/dev/null; then
    exit 0
fi
SUDO=
[ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO apt-get update -qq
$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq krb5-kdc krb5-admin-server krb5-user >/dev/null
