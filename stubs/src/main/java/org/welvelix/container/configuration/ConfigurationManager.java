// Stand-in for the kernel's configuration: reads conf/portal/configuration.xml at start, registers its components in the Spring context and hands its plug-ins to their target components.
package org.welvelix.container.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

/**
 * Reads the elements {@code component} ({@code type}, {@code init-params}) and
 * {@code external-component-plugins} ({@code target-component}, {@code component-plugin} with
 * {@code name}, {@code set-method}, {@code type}, {@code init-params}); init parameters are
 * {@code value-param}s. Components and plug-ins are built by constructor injection, with their
 * {@code InitParams}; a component's {@code start()} runs when it is made, its {@code stop()} when
 * the program stops. Once all components are made, each plug-in, named after its {@code name}, is
 * passed to its target's set-method.
 */
@Component
public class ConfigurationManager implements BeanDefinitionRegistryPostProcessor, BeanFactoryAware, SmartInitializingSingleton {

  private static final String CONFIGURATION = "classpath*:conf/portal/configuration.xml";

  private record Plugin(String target, String setMethod, String beanName) {
  }

  private final List<Plugin> plugins = new ArrayList<>();

  private BeanFactory        beanFactory;

  @Override
  public void setBeanFactory(BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  @Override
  public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
    try {
      // Only these files are read, and an import element inside them is not followed, unlike the
      // kernel, which also loads the configuration files that imports name.
      for (Resource resource : new PathMatchingResourcePatternResolver().getResources(CONFIGURATION)) {
        try (InputStream in = resource.getInputStream()) {
          Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
          for (Element component : children(root, "component")) {
            String type = text(component, "type");
            registry.registerBeanDefinition(type, definition(type, component, null));
          }
          for (Element plugins : children(root, "external-component-plugins")) {
            String target = text(plugins, "target-component");
            for (Element plugin : children(plugins, "component-plugin")) {
              String name = text(plugin, "name");
              String beanName = target + "#" + name + "#" + this.plugins.size();
              registry.registerBeanDefinition(beanName, definition(text(plugin, "type"), plugin, name));
              this.plugins.add(new Plugin(target, text(plugin, "set-method"), beanName));
            }
          }
        }
      }
    } catch (IOException | ReflectiveOperationException | ParserConfigurationException | SAXException e) {
      throw new IllegalStateException("Can't read " + CONFIGURATION, e);
    }
  }

  @Override
  public void afterSingletonsInstantiated() {
    // Plug-ins are set only after every singleton is made, so a target's start() has already run
    // when its plug-ins arrive, whereas the kernel adds a component's plug-ins before it starts
    // that component.
    for (Plugin plugin : plugins) {
      try {
        Object target = beanFactory.getBean(ClassUtils.forName(plugin.target(), null));
        Object instance = beanFactory.getBean(plugin.beanName());
        Method setMethod = Arrays.stream(target.getClass().getMethods())
                                 .filter(method -> method.getName().equals(plugin.setMethod()) && method.getParameterCount() == 1
                                     && method.getParameterTypes()[0].isInstance(instance))
                                 .findFirst()
                                 .orElseThrow(() -> new NoSuchMethodException(plugin.target() + "." + plugin.setMethod()));
        setMethod.invoke(target, instance);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Can't add the plug-in " + plugin.beanName(), e);
      }
    }
  }

  private RootBeanDefinition definition(String typeName, Element element, String name) throws ClassNotFoundException {
    Class<?> type = ClassUtils.forName(typeName, null);
    RootBeanDefinition definition = new RootBeanDefinition(type);
    definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
    if (Arrays.stream(type.getConstructors()).anyMatch(c -> Arrays.asList(c.getParameterTypes()).contains(InitParams.class))) {
      definition.getConstructorArgumentValues().addGenericArgumentValue(initParams(element));
    }
    if (name != null && BeanUtils.getPropertyDescriptor(type, "name") != null) {
      definition.getPropertyValues().add("name", name);
    }
    if (ClassUtils.hasMethod(type, "start")) {
      definition.setInitMethodName("start");
    }
    if (ClassUtils.hasMethod(type, "stop")) {
      definition.setDestroyMethodName("stop");
    }
    return definition;
  }

  private static InitParams initParams(Element element) {
    InitParams params = new InitParams();
    // Only value-params are read: a properties-param here is skipped, so getPropertiesParam gives
    // null, unlike the kernel, which fills it from the configuration.
    for (Element initParams : children(element, "init-params")) {
      for (Element valueParam : children(initParams, "value-param")) {
        ValueParam param = new ValueParam();
        param.setName(text(valueParam, "name"));
        param.setValue(text(valueParam, "value"));
        params.addParameter(param);
      }
    }
    return params;
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element element && element.getTagName().equals(name)) {
        children.add(element);
      }
    }
    return children;
  }

  private static String text(Element parent, String name) {
    List<Element> children = children(parent, name);
    return children.isEmpty() ? null : children.getFirst().getTextContent().trim();
  }
}
