//=============================================================================
// JoiMV.js: the HTML player's saves for RPG Maker MV. PatchedWebResourceLoader adds it to the
// game's plugins.js; StorageManager keeps its files in the game's save folder through the app's
// NWJSApi bridge (saveFile, getFile, isFileExists, removeFile).
//=============================================================================
/*:
 * @plugindesc Replace StorageManager functions with JoiPlayer functions
 */
(function () {
    function fileName(savefileId) {
        if (savefileId < 0) return 'config.rpgsave';
        if (savefileId === 0) return 'global.rpgsave';
        return 'file' + savefileId + '.rpgsave';
    }

    StorageManager.isLocalMode = function () {
        return true;
    };
    StorageManager.saveToLocalFile = function (savefileId, json) {
        NWJSApi.saveFile(fileName(savefileId), LZString.compressToBase64(json));
    };
    StorageManager.loadFromLocalFile = function (savefileId) {
        var data = NWJSApi.getFile(fileName(savefileId));
        return data ? LZString.decompressFromBase64(data) : null;
    };
    StorageManager.localFileExists = function (savefileId) {
        return NWJSApi.isFileExists(fileName(savefileId));
    };
    StorageManager.removeLocalFile = function (savefileId) {
        NWJSApi.removeFile(fileName(savefileId));
    };
})();
