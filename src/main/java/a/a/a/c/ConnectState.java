package a.a.a.c;

/**
 * The state of the engine's connection to a lock.
 */
public enum ConnectState {
	CONNECT_IDLE,
	CONNECT_PROCESS,
	CONNECT_SUCCESS
}
