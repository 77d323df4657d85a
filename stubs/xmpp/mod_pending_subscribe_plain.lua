-- Part of the replacement of the woi77 app's chat server (see README): a subscription request that waited while the
-- member was away is sent again at login as a plain subscribe from the requester's bare JID, with no id and no
-- properties, as Prosody sends a pending request kept without its stanza; the request's details reach the app in the
-- offline normal message sent with it. A request to a member who is online is delivered as it was sent.
module:hook("presence/initial", function (event)
	local pending = event.origin.roster[false].pending;
	for jid in pairs(pending) do
		pending[jid] = true;
	end
end);
