// The NW.js and Node environment of the HTML player (HTMLActivity injects it as a page starts):
// require with fs, path, os and nw.gui, plus process and nw, all over the app's NWJSApi bridge
// (NwjsApi). Paths are the game's; NwjsApi finds them in the game folder or the app's save folders.
(function () {
    var api = window.NWJSApi;
    if (!api || window.nw) return;
    function noop() {}

    function encodingOf(options) {
        return typeof options === 'string' ? options : (options && options.encoding) || null;
    }
    function noEntry(file) {
        var error = new Error("ENOENT: no such file or directory, '" + file + "'");
        error.code = 'ENOENT';
        return error;
    }
    // Bytes travel as Node's Buffer JSON, which NwjsApi turns back into bytes.
    function asText(data) {
        return typeof data === 'string' ? data : JSON.stringify({ type: 'Buffer', data: Array.from(data) });
    }

    var fs = {
        existsSync: function (file) { return api.existsSync(String(file)); },
        readFileSync: function (file, options) {
            var encoding = encodingOf(options);
            var data = api.readFileSync(String(file), encoding);
            if (data === null || data === '\b\b\b') throw noEntry(file);
            return encoding ? data : Buffer.from(JSON.parse(data).data);
        },
        writeFileSync: function (file, data) { api.writeFileSync(String(file), asText(data)); },
        appendFileSync: function (file, data) { api.appendFileSync(String(file), String(data)); },
        copyFileSync: function (from, to) { api.copyFileSync(String(from), String(to)); },
        renameSync: function (from, to) { api.renameFileSync(String(from), String(to)); },
        unlinkSync: function (file) { api.unlinkSync(String(file)); },
        rmdirSync: function (dir) { api.unlinkSync(String(dir)); },
        mkdirSync: function (dir) { api.mkdirSync(String(dir)); },
        readdirSync: function (dir) { return JSON.parse(api.readdirSync(String(dir))); },
        statSync: function (file) {
            file = String(file);
            if (!api.existsSync(file)) throw noEntry(file);
            return {
                size: api.getSize(file),
                isFile: function () { return api.isFile(file); },
                isDirectory: function () { return api.isDir(file); }
            };
        }
    };
    // The callback forms run the same calls and answer on the next turn, as Node does.
    ['readFile', 'writeFile', 'appendFile', 'copyFile', 'rename', 'unlink', 'rmdir', 'mkdir', 'readdir', 'stat'].forEach(function (name) {
        var sync = fs[name + 'Sync'];
        fs[name] = function () {
            var args = Array.prototype.slice.call(arguments);
            var callback = typeof args[args.length - 1] === 'function' ? args.pop() : noop;
            var result, error = null;
            try { result = sync.apply(fs, args); } catch (e) { error = e; }
            setTimeout(function () { callback(error, result); }, 0);
        };
    });
    fs.exists = function (file, callback) {
        var found = fs.existsSync(file);
        setTimeout(function () { callback(found); }, 0);
    };

    var path = {
        sep: '/',
        delimiter: ';',
        normalize: function (p) {
            p = String(p).replace(/\\/g, '/');
            var absolute = p.charAt(0) === '/', trailing = /\/$/.test(p), parts = [];
            p.split('/').forEach(function (part) {
                if (part === '..') {
                    if (parts.length && parts[parts.length - 1] !== '..') parts.pop();
                    else if (!absolute) parts.push(part);
                } else if (part && part !== '.') {
                    parts.push(part);
                }
            });
            var result = (absolute ? '/' : '') + parts.join('/');
            return (result || (absolute ? '/' : '.')) + (trailing && parts.length ? '/' : '');
        },
        join: function () { return path.normalize(Array.prototype.slice.call(arguments).join('/')); },
        resolve: function () {
            var resolved = '';
            for (var i = arguments.length - 1; i >= 0 && resolved.charAt(0) !== '/'; i--) {
                resolved = String(arguments[i]) + '/' + resolved;
            }
            if (resolved.charAt(0) !== '/') resolved = process.cwd() + '/' + resolved;
            return path.normalize(resolved).replace(/(.)\/$/, '$1');
        },
        isAbsolute: function (p) { return String(p).charAt(0) === '/'; },
        dirname: function (p) {
            p = String(p).replace(/\\/g, '/').replace(/(.)\/+$/, '$1');
            var i = p.lastIndexOf('/');
            return i < 0 ? '.' : (i === 0 ? '/' : p.slice(0, i));
        },
        basename: function (p, ext) {
            var base = String(p).replace(/\\/g, '/').replace(/\/+$/, '').split('/').pop();
            return ext && base.slice(-ext.length) === ext ? base.slice(0, -ext.length) : base;
        },
        extname: function (p) {
            var base = path.basename(p), i = base.lastIndexOf('.');
            return i > 0 ? base.slice(i) : '';
        }
    };

    var process = {
        platform: 'win32',
        arch: 'x64',
        env: {},
        argv: [],
        versions: { node: '10.7.0', nw: '0.32.0' },
        mainModule: { filename: api.execDir() + '/index.html' },
        cwd: function () { return api.execDir(); },
        exit: function () { api.finishGame(); },
        on: function () { return process; },
        nextTick: function (fn) {
            var args = Array.prototype.slice.call(arguments, 1);
            setTimeout(function () { fn.apply(null, args); }, 0);
        }
    };

    // The game's one window: it is the whole screen, so most calls have nothing to do.
    var win = {
        menu: null,
        on: noop, once: noop, removeAllListeners: noop, show: noop, hide: noop, focus: noop,
        maximize: noop, restore: noop, resizeTo: noop, moveTo: noop, setResizable: noop,
        enterFullscreen: noop, leaveFullscreen: noop, toggleFullscreen: noop, showDevTools: noop, closeDevTools: noop,
        close: function () { api.finishGame(); },
        evalNWBin: function (frame, file) { (0, eval)(api.getNWBin(String(file))); }
    };
    var nw = {
        Window: { get: function () { return win; } },
        App: { argv: [], manifest: {}, dataPath: api.execDir(), quit: function () { api.finishGame(); } },
        Shell: { openExternal: function (url) { api.openUrl(String(url)); } },
        Clipboard: {
            get: function () {
                return {
                    get: function () { return api.getClipboard(); },
                    set: function (text) { api.setClipboard(String(text)); },
                    clear: function () { api.setClipboard(''); }
                };
            }
        }
    };
    var os = {
        EOL: '\n',
        platform: function () { return process.platform; },
        homedir: function () { return api.execDir(); },
        tmpdir: function () { return api.execDir(); }
    };

    // Other modules are the game's own scripts (or the app's html/node_modules), as CommonJS.
    var builtins = { fs: fs, path: path, os: os, 'nw.gui': nw };
    var loaded = {};
    function requireFrom(caller) {
        return function require(name) {
            name = String(name).replace(/^node:/, '');
            if (builtins[name]) return builtins[name];
            var key = (caller || '') + '|' + name;
            if (loaded[key]) return loaded[key].exports;
            var bare = !/^[.\/]/.test(name);
            var source = api.getScriptFile(name, bare ? name : 'undefined', caller || 'undefined');
            if (source === null || source === undefined) throw new Error("Cannot find module '" + name + "'");
            var module = loaded[key] = { exports: {} };
            if (/\.json$/i.test(name)) {
                module.exports = JSON.parse(source);
            } else {
                new Function('exports', 'require', 'module', '__filename', '__dirname', source)(
                    module.exports, requireFrom(name), module, name, path.dirname(name));
            }
            return module.exports;
        };
    }

    window.require = requireFrom(null);
    window.process = process;
    window.nw = nw;
    window.close = function () { api.finishGame(); };
})();
