//=============================================================================
// JoiMZ.js: the HTML player's saves for RPG Maker MZ. PatchedWebResourceLoader adds it to the
// game's plugins.js; StorageManager keeps its files in the game's save folder through the app's
// NWJSApi bridge (saveFile, getFile, isFileExists, removeFile).
//=============================================================================
/*:
 * @target MZ
 * @plugindesc Replace StorageManager functions with JoiPlayer functions
 */
(() => {
    const fileName = saveName => saveName + ".rmmzsave";

    StorageManager.isLocalMode = () => true;
    StorageManager.saveToLocalFile = (saveName, zip) => {
        NWJSApi.saveFile(fileName(saveName), zip);
        return Promise.resolve();
    };
    StorageManager.loadFromLocalFile = saveName => {
        const data = NWJSApi.getFile(fileName(saveName));
        return data ? Promise.resolve(data) : Promise.reject(new Error("Savefile not found"));
    };
    StorageManager.localFileExists = saveName => NWJSApi.isFileExists(fileName(saveName));
    StorageManager.removeLocalFile = saveName => NWJSApi.removeFile(fileName(saveName));
})();
