var exec = require('cordova/exec');
var listeners = {};

module.exports = {
	// exec('btScan', [true], onSuccess, onError): runs a native action.
	exec: function (action, args, success, error) {
		exec(success, error, 'HOS247CordovaPlugin', action, args || []);
	},
	// on('BT_ENABLED', function (event) {...}): event is {data: ...}.
	on: function (name, listener) {
		(listeners[name] = listeners[name] || []).push(listener);
	},
	// Called by the native side with each event.
	fireEvent: function (name, event) {
		(listeners[name] || []).forEach(function (listener) { listener(event); });
	}
};
