//=============================================================================
// Cheat_Menu.js: the HTML player's cheat menu for RPG Maker MV and MZ (the cheats setting). On the
// map the 1 key opens it: gold, full recovery, walking through walls.
//=============================================================================
/*:
 * @target MZ
 * @plugindesc Cheat Menu
 */
(function () {
    var mz = Utils.RPGMAKER_NAME === 'MZ';
    Input.keyMapper[49] = 'cheat';

    function Window_Cheats() {
        this.initialize.apply(this, arguments);
    }
    Window_Cheats.prototype = Object.create(Window_Command.prototype);
    Window_Cheats.prototype.constructor = Window_Cheats;
    Window_Cheats.prototype.initialize = function () {
        if (mz) {
            Window_Command.prototype.initialize.call(this, new Rectangle(0, 0, 320, this.fittingHeight(4)));
        } else {
            Window_Command.prototype.initialize.call(this, 0, 0);
        }
    };
    Window_Cheats.prototype.windowWidth = function () {
        return 320;
    };
    Window_Cheats.prototype.makeCommandList = function () {
        this.addCommand('Gold +1000', 'gold');
        this.addCommand('Recover all', 'recover');
        this.addCommand('Through walls: ' + ($gamePlayer.isThrough() ? 'on' : 'off'), 'through');
        this.addCommand('Close', 'cancel');
    };

    function Scene_Cheats() {
        this.initialize.apply(this, arguments);
    }
    Scene_Cheats.prototype = Object.create(Scene_MenuBase.prototype);
    Scene_Cheats.prototype.constructor = Scene_Cheats;
    Scene_Cheats.prototype.create = function () {
        Scene_MenuBase.prototype.create.call(this);
        var commands = this._cheatWindow = new Window_Cheats();
        commands.setHandler('gold', function () {
            $gameParty.gainGold(1000);
            commands.activate();
        });
        commands.setHandler('recover', function () {
            $gameParty.members().forEach(function (actor) { actor.recoverAll(); });
            commands.activate();
        });
        commands.setHandler('through', function () {
            $gamePlayer.setThrough(!$gamePlayer.isThrough());
            commands.refresh();
            commands.activate();
        });
        commands.setHandler('cancel', this.popScene.bind(this));
        this.addWindow(commands);
    };

    var updateMap = Scene_Map.prototype.update;
    Scene_Map.prototype.update = function () {
        updateMap.call(this);
        if (Input.isTriggered('cheat') && !SceneManager.isSceneChanging()) {
            SceneManager.push(Scene_Cheats);
        }
    };
})();
