-- Part of the replacement of the woi77 app's chat server (see README): when an account logs in again with the same
-- resource, the old connection gets the stream error <conflict/> alone, without a <text> element, as the app's own
-- server sent it; Smack 3.2.1 reads the last element of <stream:error> as its code and the app waits for
-- "stream:error (conflict)".
module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition == "conflict" then
		event.reason = "conflict";
	end
end);
