-- Prosody (Debian 0.12 + prosody-modules) configuration: the XMPP server of the woi77 app's chat,
-- a replacement of the app's own IM server. Host www.app-server.example on 127.0.0.1:6222.
-- Started by stubs/start.sh from the project root (relative paths are taken from there):
--   prosody --config stubs/xmpp/prosody.cfg.lua -F
-- Accounts are made by stubs/server (prosodyctl register) when a customer registers, with its vCard;
-- stubs/start.sh makes the account admin (password admin) that sends the system messages.

run_as_root = true
data_path = "target/servers/xmpp"
log = { info = "*console" }
certificates = "."

interfaces = { "127.0.0.1" }
c2s_ports = { 6222 }
proxy65_ports = { 6265 }
proxy65_interfaces = { "127.0.0.1" }

-- Smack 3.2.1 logs in with PLAIN over the unencrypted stream
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- Prosody runs in data_path: this is stubs/xmpp
plugin_paths = { "../../../stubs/xmpp" }
modules_enabled = {
	"roster"; "saslauth"; "disco"; "vcard"; "ping";
	"conflict_notext"; -- stubs/xmpp/mod_conflict_notext.lua
	"offline_legacy_delay"; -- stubs/xmpp/mod_offline_legacy_delay.lua
	"pending_subscribe_plain"; -- stubs/xmpp/mod_pending_subscribe_plain.lua
}
modules_disabled = { "s2s"; "s2s_auth_certs" }

VirtualHost "www.app-server.example"

-- group chat
Component "conference.www.app-server.example" "muc"

-- SOCKS5 file transfer proxy (XEP-0065); in-band bytestreams need no module
Component "proxy.www.app-server.example" "proxy65"
	proxy65_address = "127.0.0.1"

-- user search (jabber:iq:search) over the users' vCards: nick = NICKNAME, first = N/GIVEN (user name),
-- last = N/FAMILY; send the email field too (2+ characters): this mod_vjud fails on a search without it
Component "search.www.app-server.example" "vjud"
	vjud_mode = "all"
