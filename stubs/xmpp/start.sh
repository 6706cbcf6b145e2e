#!/bin/bash
# Starts the stand-in for a Cisco Finesse server's XMPP notification service: prosody (Debian package "prosody")
# on loopback with stubs/xmpp/prosody.cfg.lua, plain c2s on PORT, virtual host DOMAIN and the pubsub component
# pubsub.DOMAIN. Before starting it creates (prosodyctl register) one account per agent of every deployment in
# the stand-in Finesse data file (name = the user's loginId, password = the user's password) and the account of
# the stand-in Finesse server's publisher. Prosody runs in the foreground as the current user; stop it with
# kill on its pid (written to DATA_DIR/prosody.pid).
# Usage: stubs/xmpp/start.sh [PORT] [DOMAIN] [DATA_DIR] [DATA_FILE]
#   defaults: 15222 127.0.0.1 /tmp/finesse-xmpp stubs/data/finesse/finesse.json
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
export FINESSE_XMPP_PORT="${1:-15222}"
export FINESSE_XMPP_DOMAIN="${2:-127.0.0.1}"
export FINESSE_XMPP_DATA="${3:-/tmp/finesse-xmpp}"
DATA_FILE="${4:-$ROOT/stubs/data/finesse/finesse.json}"
CONFIG="$HERE/prosody.cfg.lua"

mkdir -p "$FINESSE_XMPP_DATA/certs"

# name<TAB>password lines: the publisher, then the users of every deployment.
python3 - "$DATA_FILE" > "$FINESSE_XMPP_DATA/accounts.txt" <<'PY'
import json, sys
data = json.load(open(sys.argv[1]))
print("%s\t%s" % (data["xmpp"]["publisher"], data["xmpp"]["password"]))
for deployment in data["deployments"].values():
    for user in deployment["users"]:
        print("%s\t%s" % (user["loginId"], user["password"]))
PY

while IFS=$'\t' read -r name password; do
  prosodyctl --config "$CONFIG" register "$name" "$FINESSE_XMPP_DOMAIN" "$password" >/dev/null
done < "$FINESSE_XMPP_DATA/accounts.txt"
echo "XMPP accounts created on $FINESSE_XMPP_DOMAIN: $(cut -f1 "$FINESSE_XMPP_DATA/accounts.txt" | paste -sd' ')"
echo "Starting prosody on 127.0.0.1:$FINESSE_XMPP_PORT (pubsub.$FINESSE_XMPP_DOMAIN), log $FINESSE_XMPP_DATA/prosody.log"
exec prosody --config "$CONFIG" -F
