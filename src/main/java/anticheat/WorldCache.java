package anticheat;

/**
 * The player's own view of the world ({@link PlayerData#getWorldCache()}): the blocks as the
 * client has been told of them, including changes the server has not confirmed.
 */
public interface WorldCache extends WorldAccess {
}
