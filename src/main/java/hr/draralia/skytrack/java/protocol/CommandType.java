package hr.draralia.skytrack.java.protocol;

public enum CommandType {

	EMPTY,

	LOGIN,

	LOGIN_RESPONSE,

	EXIT,

	CAR_GROUPS,

	CAR_DETAIL,

	OBJECT_DETAIL,

	CAR_SINGLE_TRIP,

	MAP_LIST

	// add new command types

}
