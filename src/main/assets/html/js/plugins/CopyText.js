//=============================================================================
// CopyText.js: the HTML player's text copy for RPG Maker MV and MZ (the copy-text setting). Each
// message's text goes to the clipboard, for a translation or reading app.
//=============================================================================
/*:
 * @target MZ
 * @plugindesc Copy texts from windows
 */
(function () {
    var startMessage = Window_Message.prototype.startMessage;
    Window_Message.prototype.startMessage = function () {
        NWJSApi.setClipboard($gameMessage.allText());
        startMessage.call(this);
    };
})();
