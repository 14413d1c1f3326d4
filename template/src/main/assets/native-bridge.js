// Bridge between the generated app's pages and its native shell. The shell injects
// window.AppMintNative; pages call AppMint.* and get a no-op when it is absent.
(function () {
  var native = window.AppMintNative || null;
  window.AppMint = window.AppMint || {
    available: native !== null,
    call: function (name, args) {
      if (!native || typeof native[name] !== 'function') return null;
      return native[name](JSON.stringify(args || {}));
    }
  };
})();
