# xun.rpy: a placeholder of the script that "Start with xun.rpy" copies into a Ren'Py game's
# game folder before it starts the game.
