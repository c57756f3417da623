package com.draviria.tracker.bean;

/**
 * 水印设置
 */
public class KwWaterMarkSettings extends KwBlendImageSettings {
}
