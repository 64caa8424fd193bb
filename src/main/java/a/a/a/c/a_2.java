package a.a.a.c;

/**
 * The state of the engine's connection to a lock.
 */
public enum a_2 {
	CONNECT_IDLE,
	CONNECT_PROCESS,
	CONNECT_SUCCESS
}
