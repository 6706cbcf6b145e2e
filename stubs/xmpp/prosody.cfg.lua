-- Stand-in for the XMPP notification service of a Cisco Finesse server: a plain prosody (Debian package) on
-- loopback, with the Finesse XMPP domain as its virtual host and the pubsub service pubsub.<domain> where the
-- stand-in Finesse server (stubs.finesse.FinesseStandIn) publishes the agents' User and Dialogs notifications.
-- stubs/xmpp/start.sh runs prosody with this file and sets the environment values read below.

local domain = os.getenv("FINESSE_XMPP_DOMAIN") or "127.0.0.1"
local port = tonumber(os.getenv("FINESSE_XMPP_PORT") or "15222")
local data = os.getenv("FINESSE_XMPP_DATA") or "/tmp/finesse-xmpp"

data_path = data
certificates = data .. "/certs"
pidfile = data .. "/prosody.pid"
run_as_root = true
log = {
    { levels = { min = os.getenv("FINESSE_XMPP_LOGLEVEL") or "info" }, to = "file", filename = data .. "/prosody.log" };
    { levels = { min = "warn" }, to = "console" };
}

-- Plain c2s on loopback only; no s2s, no HTTP, no TLS (the adapter's XMPP client logs in without encryption
-- on a port other than 5223, with SASL PLAIN).
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { port }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

-- The publisher account of the stand-in Finesse server may subscribe the agents to their nodes.
admins = { "finesse-pub@" .. domain }

VirtualHost (domain)

Component ("pubsub." .. domain) "pubsub"
