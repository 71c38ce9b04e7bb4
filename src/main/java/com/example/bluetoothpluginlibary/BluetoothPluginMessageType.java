/*
 * Maps the wire ids 0, 1 and 2 to message kinds; getBluetoothMessageTypeFromId scans every
 * constant in turn and throws a checked Exception for any other id.
 */
package com.example.bluetoothpluginlibary;

enum BluetoothPluginMessageType {

	NOT_VALID(0),

	UNITY_MESSAGE(1),

	CLOCK_SYNC(2);

	private int id;

	BluetoothPluginMessageType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static BluetoothPluginMessageType getBluetoothMessageTypeFromId(int id) throws Exception{
		for (BluetoothPluginMessageType type : BluetoothPluginMessageType.values()){
			if (type.getId() == id){
				return type;
			}
		}
		throw new Exception("This is not a valid Id for a bluetooth MessageType");
	}

}
