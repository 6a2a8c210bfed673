/*
 * Registers bean definitions for candidate components found under a fixed Feign package and under
 * any packages listed in the spring.bean.scanpackage system property. The static initializer
 * builds the package list once, when the class loads. The registry callback then hands that list
 * to a classpath scanner, so the scanned beans exist before the bean factory stage.
 */
package kd.bos.service.bootstrap.springboot;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClassPathScannerPostProcessor implements BeanDefinitionRegistryPostProcessor {
	
	private static List<String> scanPackages = new ArrayList<>();

	static {
		// 默认扫描批量注册扫描
		scanPackages.add("kd.bos.service.rpc.feign");
		// 系统属性包含此值用于远程 Feign Client 类扫描, Key为: spring.bean.scanpackage。
		String scanPackageClassStr = System.getProperty("spring.bean.scanpackage");
		if (scanPackageClassStr != null && scanPackageClassStr.length() > 0) {
			// Splits on commas or semicolons, so "a.b,c.d;e.f" yields three entries; entries that
			// are blank after trimming are skipped below.
			String[] scanPackageClasses = scanPackageClassStr.split(",|;");
			for (String scanPackageClas : scanPackageClasses) {
				if (scanPackageClas.trim().length() > 0) {
					scanPackages.add(scanPackageClas);
				}
			}
		}
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
		ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry);
		// Each scanned bean is named from an explicit annotation value if one is given, otherwise
		// from its short class name.
		scanner.setBeanNameGenerator(new AnnotationBeanNameGenerator());
		scanner.scan(scanPackages.toArray(new String[0]));
	}
}
