/*
 * When SpringKbaseTemplate is on the classpath, scans net.drarorel.kbase.spring and its
 * subpackages. That registers the template, the Druid factory and the routing data source.
 */
package net.drarorel.kbase.spring.configuration;

import net.drarorel.kbase.spring.SpringKbaseTemplate;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(SpringKbaseTemplate.class)
@ComponentScan("net.drarorel.kbase.spring")
public class SpringKbaseTemplateConfiguration {

}
