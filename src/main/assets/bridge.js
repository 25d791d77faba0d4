// Page side of the native bridge, injected at document start. Requests go to the native
// listener PelteZoNative as JSON {id, cmd, args}; replies come back as JSON
// {id, ok: true, data} or {id, ok: false, error} and settle the promise with the same id.
(function () {
  if (window.PelteZoApp || !window.PelteZoNative) return;
  var nativeBridge = window.PelteZoNative;
  var nextId = 1;
  var pending = {};

  nativeBridge.addEventListener('message', function (event) {
    var reply;
    try { reply = JSON.parse(event.data); } catch (e) { return; }
    var call = pending[reply.id];
    if (!call) return;
    delete pending[reply.id];
    if (reply.ok) call.resolve(reply.data); else call.reject(new Error(reply.error));
  });

  function call(cmd, args) {
    return new Promise(function (resolve, reject) {
      var id = nextId++;
      pending[id] = { resolve: resolve, reject: reject };
      nativeBridge.postMessage(JSON.stringify({ id: id, cmd: cmd, args: args || {} }));
    });
  }

  function saveBlob(blob, name) {
    return new Promise(function (resolve, reject) {
      var reader = new FileReader();
      reader.onload = function () {
        var url = String(reader.result);
        resolve(call('saveFile', {
          name: name,
          mime: blob.type || 'application/octet-stream',
          b64: url.substring(url.indexOf(',') + 1)
        }));
      };
      reader.onerror = function () { reject(reader.error); };
      reader.readAsDataURL(blob);
    });
  }

  window.PelteZoApp = {
    version: '__PELTEZO_VERSION__',
    beta: __PELTEZO_BETA__,
    info: function () { return call('info'); },
    saveFile: saveBlob,
    saveFailed: function (reason) { return call('saveFailed', { reason: String(reason) }); },
    readClipboard: function () { return call('readClipboard'); },
    switchStaging: function () { return call('switchStaging'); },
    leaveStaging: function () { return call('leaveStaging'); },
    checkUpdate: function () { return call('checkUpdate'); },
    // Called by MainActivity.handleDownload for blob: downloads.
    _saveHref: function (url, name) {
      return fetch(url)
        .then(function (res) { return res.blob(); })
        .then(function (blob) { return saveBlob(blob, name); }, function (err) {
          // Only a failed fetch is reported here; native already answers its own rejections.
          return call('saveFailed', { reason: String(err && err.message || err) });
        });
    }
  };
})();
