-- Part of the replacement of the woi77 app's chat server (see README): a message delivered from the offline store
-- carries its sending time as the app's own server gave it, in a jabber:x:delay stamp (XEP-0091, UTC
-- CCYYMMDDThh:mm:ss) beside the urn:xmpp:delay one that mod_offline adds (same time, from the host);
-- the app reads only the former.
local filters = require "util.filters";

local function legacy_delay(stanza, session)
	if stanza.name == "message" then
		local delay = stanza:get_child("delay", "urn:xmpp:delay");
		if delay and delay.attr.from == session.host and not stanza:get_child("x", "jabber:x:delay") then
			stanza:tag("x", { xmlns = "jabber:x:delay", from = session.host, stamp = delay.attr.stamp:gsub("[-Z]", "") }):up();
		end
	end
	return stanza;
end

module:hook("resource-bind", function (event)
	filters.add_filter(event.session, "stanzas/out", legacy_delay);
end);
