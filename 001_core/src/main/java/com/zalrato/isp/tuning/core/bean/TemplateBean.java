package com.zalrato.isp.tuning.core.bean;

import lombok.Data;

import java.util.List;

/**
 * 模板的javaBean封装类: a target's name and the names of its modules
 */
@Data
public class TemplateBean {
    private String templateName;

    private List<String> modules;
}
