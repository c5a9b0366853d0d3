# xde.rpy: a placeholder of the script that "Start with xde.rpy" copies into a Ren'Py game's
# game folder before it starts the game.
