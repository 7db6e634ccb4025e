/*
 * Frames outgoing socket requests and unwraps incoming responses as byte arrays. encode writes a
 * length-prefixed invokeId and serviceName, a type byte of 0, then length-prefixed JSON; decode
 * reads a different layout: a type byte, a four-byte length, then the text.
 */
package fox.core.proxy.comm;

import fox.core.util.ByteUtil;

import java.io.ByteArrayOutputStream;

/**
 * 消息工具类
 * 
 */
public class MessageCodeUtil {
    /**
     *
     * @param invokeId    消息序号，用于判断反馈的是否是同一条消息
     * @param serviceName 方法名
     * @param json        参数
     * @return 按协议规则进行编码
     */
    public static byte[] encode(String invokeId, String serviceName, String json, String encoding) throws Exception{
        // 消息协议：消息序号（int）+消息序号内容+消息接口名（int）+消息接口名内容+消息类型（字节，0-请求，1-响应）+内容（字节数组）
        byte protocolMark = 0x00;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // 写入消息序号（int）+消息序号内容
        byte[] data = invokeId.getBytes(encoding);
        // Each length prefix counts encoded bytes, not characters, so multibyte text in the chosen
        // encoding is measured correctly.
        byte[] lenData = ByteUtil.int2byteArray(data.length);
        byteOut.write(lenData, 0, lenData.length);
        byteOut.write(data, 0, data.length);
        // 写入方法名
        data = serviceName.getBytes(encoding);
        lenData = ByteUtil.int2byteArray(data.length);
        byteOut.write(lenData, 0, lenData.length);
        byteOut.write(data, 0, data.length);
        // 写入类型 0-请求，1-响应
        byteOut.write(new byte[]{protocolMark});
        // 写入json数据
        byte[] content = json.getBytes(encoding);
        lenData = ByteUtil.int2byteArray(content.length);
        byteOut.write(lenData, 0, lenData.length);
        byteOut.write(content, 0, content.length);

        return byteOut.toByteArray();
    }

    public static String decode(byte[] buffer, String encoding) throws Exception {
        int index = 0;
        // 第一个是消息类型
        byte messageType = buffer[index];
        index++;

        // 第2~5个字节是响应总长度
        int len = ByteUtil.byteArray2Int(buffer, index);
        // The type byte is skipped and the length is read from bytes 1 to 4, so content starts at
        // offset 5; if that length is 3, bytes 5 to 7 become the string.
        index += 4;

        // 后面是响应内容
        return new String(buffer, index, len, encoding);
    }
}
