#!/bin/sh
# A throw-away MIT Kerberos KDC for the tests: realm OBVIVIO.TEST in folder $1, TCP port $2,
# user alice (password alicepw), service drda/localhost with its key in $1/drda.keytab, and a
# service other/localhost whose key the server does not have.
# Writes $1/krb5.conf for the clients, then runs the KDC in the foreground.
set -e
D=$1
cat > "$D/krb5.conf" <<END
[libdefaults]
 default_realm = OBVIVIO.TEST
 udp_preference_limit = 1
[realms]
 OBVIVIO.TEST = {
  kdc = 127.0.0.1:$2
 }
END
cat > "$D/kdc.conf" <<END
[kdcdefaults]
 kdc_listen = ""
 kdc_tcp_listen = 127.0.0.1:$2
[realms]
 OBVIVIO.TEST = {
  database_name = $D/principal
  key_stash_file = $D/stash
  acl_file = $D/kadm5.acl
 }
[logging]
 kdc = FILE:$D/kdc.log
END
export KRB5_CONFIG="$D/krb5.conf" KRB5_KDC_PROFILE="$D/kdc.conf"
kdb5_util create -s -r OBVIVIO.TEST -P masterpw >/dev/null
kadmin.local -q "addprinc +requires_preauth -pw alicepw alice" >/dev/null
kadmin.local -q "addprinc -randkey drda/localhost" >/dev/null
kadmin.local -q "addprinc -randkey other/localhost" >/dev/null
kadmin.local -q "ktadd -k $D/drda.keytab drda/localhost" >/dev/null
exec /usr/sbin/krb5kdc -n
