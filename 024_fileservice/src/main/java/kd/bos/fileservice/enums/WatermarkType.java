/*
 * Lists the preview watermark layouts: none, text, image, image above text and image left of text.
 * Each description comes from MultiLangEnumBridge.loadKDString, evaluated once when the enum class
 * initializes, and getDesc returns that stored string.
 */
package kd.bos.fileservice.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * 预览水印枚举，请勿擅自修改
 *
 */
public enum WatermarkType {
    NO_WATER(new MultiLangEnumBridge("bos-fileservice-sdk", "WatermarkType_0", "不显示", null).loadKDString()),
    TEXT(new MultiLangEnumBridge("bos-fileservice-sdk", "WatermarkType_1", "文本", null).loadKDString()),
    IMG(new MultiLangEnumBridge("bos-fileservice-sdk", "WatermarkType_2", "图片", null).loadKDString()),
    UP_IMG_UNDER_TEXT(new MultiLangEnumBridge("bos-fileservice-sdk", "WatermarkType_3", "上图下文", null).loadKDString()),
    LEFT_IMG_RIGHT_TEXT(new MultiLangEnumBridge("bos-fileservice-sdk", "WatermarkType_4", "左图右文", null).loadKDString());

    private String desc;

    WatermarkType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

}
