// MRAID 3.0 runtime for creatives shown by the SDK's renderer. Calls to native go through the
// {{BRIDGE_NAME}} web message channel one at a time; native answers each with
// mraid._internal.nativeCallComplete(method) and drives state through mraid._internal.*.
(function () {
  if (window.mraid) return;
  var bridge = window['{{BRIDGE_NAME}}'];
  var listeners = {};
  var queue = [];
  var busy = false;
  var state = 'loading';
  var viewable = false;
  var exposure = 0;
  var volume = null;
  var placementType = '{{PLACEMENT_TYPE}}';
  var screenSize = { width: {{SCREEN_WIDTH}}, height: {{SCREEN_HEIGHT}} };
  var maxSize = { width: {{MAX_WIDTH}}, height: {{MAX_HEIGHT}} };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var orientation = { allowOrientationChange: true, forceOrientation: 'none' };
  var debug = {{RENDERER_DEBUG}};

  function send(message) {
    queue.push(message);
    next();
  }

  function next() {
    if (busy || !queue.length || !bridge) return;
    busy = true;
    bridge.postMessage(JSON.stringify(queue.shift()));
  }

  function fire(event) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[event] || []).slice().forEach(function (listener) {
      try { listener.apply(null, args); } catch (e) { if (debug) console.log(e); }
    });
  }

  var mraid = {
    getVersion: function () { return '3.0'; },
    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
    removeEventListener: function (event, listener) {
      if (!listener) { delete listeners[event]; return; }
      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });
    },
    getState: function () { return state; },
    getPlacementType: function () { return placementType; },
    isViewable: function () { return viewable; },
    getScreenSize: function () { return screenSize; },
    getMaxSize: function () { return maxSize; },
    getCurrentPosition: function () { return currentPosition; },
    getDefaultPosition: function () { return defaultPosition; },
    getAudioVolumePercentage: function () { return volume; },
    getOrientationProperties: function () { return orientation; },
    setOrientationProperties: function (properties) {
      orientation = properties;
      send({ method: 'setOrientationProperties', allowOrientationChange: properties.allowOrientationChange,
        forceOrientation: properties.forceOrientation });
    },
    supports: function (feature) { return feature === 'inlineVideo'; },
    getLocation: function () { return -1; },
    open: function (url) { send({ method: 'open', url: url }); },
    close: function () { send({ method: 'close' }); },
    unload: function () { send({ method: 'unload' }); },
    expand: function () { send({ method: 'expand' }); },
    resize: function () { send({ method: 'resize' }); },
    useCustomClose: function () { send({ method: 'useCustomClose' }); },
    _internal: {
      sdkVersion: '{{SDK_VERSION}}',
      ifa: '{{IFA}}',
      limitAdTracking: {{LIMIT_AD_TRACKING}},
      appId: '{{APP_ID}}',
      nativeCallComplete: function () { busy = false; next(); },
      markReady: function () { state = 'default'; fire('ready'); },
      setScreenSize: function (w, h) { screenSize = { width: w, height: h }; },
      setMaxSize: function (w, h) { maxSize = { width: w, height: h }; },
      setCurrentPosition: function (x, y, w, h) { currentPosition = { x: x, y: y, width: w, height: h }; },
      setDefaultPosition: function (x, y, w, h) { defaultPosition = { x: x, y: y, width: w, height: h }; },
      onSizeChange: function (w, h) { fire('sizeChange', w, h); },
      onStateChange: function (s) { state = s; fire('stateChange', s); },
      onViewableChange: function (v) { viewable = v; fire('viewableChange', v); },
      onExposureChange: function (percent, rect) { exposure = percent; fire('exposureChange', percent, rect, null); },
      onAudioVolumeChange: function (percent) { volume = percent; fire('audioVolumeChange', percent); },
      onError: function (message, action) { fire('error', message, action); },
      dispose: function () { listeners = {}; queue = []; }
    }
  };

  window.addEventListener('error', function (e) {
    var target = e.target || {};
    if (target.tagName === 'IMG' || target.tagName === 'VIDEO') {
      send({ method: 'contentError', mediaType: target.tagName.toLowerCase(), src: target.src || '', error: 'load' });
    }
  }, true);

  window.mraid = mraid;
})();
