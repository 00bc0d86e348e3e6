package com.dorritix.deviceagent;

interface IMetricsInterface {
    void sendEvent(String eventType, in List<String> dataKeys, in List<String> dataValues);
    void sendPreformattedMessage(String eventType, String dateTime, String data);
}
