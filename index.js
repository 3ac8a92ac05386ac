import React, {useEffect, useState} from 'react';
import {AppRegistry, Button, DeviceEventEmitter, NativeModules, Text, View} from 'react-native';

const {UsbSerial} = NativeModules;

function App() {
  const [status, setStatus] = useState('');
  const [epcs, setEpcs] = useState([]);

  useEffect(() => {
    const subscription = DeviceEventEmitter.addListener('USB_SERIAL:EPC_READ', ({epc}) =>
      setEpcs(list => (list.includes(epc) ? list : [...list, epc])),
    );
    return () => subscription.remove();
  }, []);

  const connect = () =>
    UsbSerial.connect().then(
      found => setStatus(found ? 'Reader connected' : 'No reader found'),
      error => setStatus(error.message),
    );

  return (
    <View>
      <Button title="Connect" onPress={connect} />
      <Button title="Disconnect" onPress={() => UsbSerial.disconnect()} />
      <Text>{status}</Text>
      {epcs.map(epc => (
        <Text key={epc}>{epc}</Text>
      ))}
    </View>
  );
}

AppRegistry.registerComponent('RALBERIA', () => App);
