var MBRIX = {
  call: function (path) { window.location.href = 'mbrix://' + path; },
  close: function () { MBRIX.call('close'); },
  command: function (cmd) { MBRIX.call('command?cmd=' + encodeURIComponent(cmd)); },
  setVolume: function (volume) { MBRIX.volume = volume; },
  isOnline: function (online) { MBRIX.online = online; }
};
function receivePayload(payload) { MBRIX.payload = payload; }
