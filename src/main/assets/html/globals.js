// Node's globals that an NW.js game's scripts expect (HTMLActivity injects this after nwjsapi.js):
// global, Buffer, setImmediate, __dirname and __filename.
(function () {
    if (window.Buffer) return;
    window.global = window;

    class Buffer extends Uint8Array {
        static from(value, encoding) {
            if (typeof value === 'string') {
                var text = encoding === 'base64' ? atob(value) : null;
                var bytes = text === null ? new TextEncoder().encode(value)
                    : Uint8Array.from(text, function (c) { return c.charCodeAt(0); });
                return Buffer.from(bytes);
            }
            if (value instanceof ArrayBuffer) value = new Uint8Array(value);
            var buffer = new Buffer(value.length);
            buffer.set(value);
            return buffer;
        }
        static alloc(size) { return new Buffer(size); }
        static isBuffer(value) { return value instanceof Buffer; }
        static concat(list) {
            var buffer = new Buffer(list.reduce(function (size, part) { return size + part.length; }, 0)), at = 0;
            list.forEach(function (part) { buffer.set(part, at); at += part.length; });
            return buffer;
        }
        toString(encoding) {
            if (encoding !== 'base64') return new TextDecoder().decode(this);
            var text = '';
            for (var i = 0; i < this.length; i++) text += String.fromCharCode(this[i]);
            return btoa(text);
        }
        toJSON() { return { type: 'Buffer', data: Array.from(this) }; }
    }
    window.Buffer = Buffer;

    window.setImmediate = window.setImmediate || function (fn) {
        var args = Array.prototype.slice.call(arguments, 1);
        return setTimeout(function () { fn.apply(null, args); }, 0);
    };
    if (window.NWJSApi) {
        window.__dirname = NWJSApi.execDir();
        window.__filename = window.__dirname + '/index.html';
    }
})();
