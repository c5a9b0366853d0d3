// The HTML player's WebGL settings (HTMLActivity injects this): without WebGL the game draws on a
// 2D canvas; with the WebGL 2 setting a WebGL 1 context is a WebGL 2 one, whose shaders
// NWJSApi.transpileToGLSL3 rewrites for it.
(function () {
    var api = window.NWJSApi;
    var getContext = HTMLCanvasElement.prototype.getContext;
    if (!api || getContext.forPlayer) return;
    var webgl = api.isWebGL(), transpile = api.isTranspileEnabled();

    HTMLCanvasElement.prototype.getContext = function (type, options) {
        if (/webgl/.test(type)) {
            if (!webgl) return null;
            var gl = transpile && type !== 'webgl2' ? getContext.call(this, 'webgl2', options) : null;
            if (gl) {
                if (!gl.transpiled) {
                    var shaderSource = gl.shaderSource;
                    gl.shaderSource = function (shader, source) {
                        var fragment = gl.getShaderParameter(shader, gl.SHADER_TYPE) === gl.FRAGMENT_SHADER;
                        shaderSource.call(gl, shader, api.transpileToGLSL3(source, fragment));
                    };
                    gl.transpiled = true;
                }
                return gl;
            }
        }
        return getContext.apply(this, arguments);
    };
    HTMLCanvasElement.prototype.getContext.forPlayer = true;
})();
