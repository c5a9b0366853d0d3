// tyrano_player.js: a placeholder of the script that the Tyrano player (html/TyranoActivity) adds to a
// TyranoBuilder game's index page; the tree does not tell what it holds.
