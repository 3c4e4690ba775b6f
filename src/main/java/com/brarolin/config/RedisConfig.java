/*
 * Configures Redis with String keys and Jackson JSON values for both the RedisTemplate and the
 * cache manager behind @EnableCaching, each using a serializer built by the same helper.
 */
package com.brarolin.config;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis：字符串 key、JSON value；缓存 key 为 "缓存名::key"，如 dict:data::vuln_source
 */
@Configuration
public class RedisConfig {

    private static GenericJackson2JsonRedisSerializer jsonSerializer() {
        // GenericJackson2JsonRedisSerializer stores type information in the JSON so values read
        // back as their original classes; JavaTimeModule lets LocalDateTime fields such as
        // createTime be written and read.
        return new GenericJackson2JsonRedisSerializer().configure(mapper -> mapper.registerModule(new JavaTimeModule()));
    }

    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        GenericJackson2JsonRedisSerializer json = jsonSerializer();
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // Plain string keys stay readable in Redis tools, instead of the JDK-serialized bytes the
        // template would use by default.
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(json);
        template.setHashValueSerializer(json);
        return template;
    }

    @Bean
    public RedisCacheManager cacheManager(RedisConnectionFactory connectionFactory) {
        // Starting from defaultCacheConfig keeps its defaults, no expiry and the "name::key"
        // prefix, while swapping in string keys and JSON values.
        RedisCacheConfiguration config = RedisCacheConfiguration.defaultCacheConfig()
                .serializeKeysWith(RedisSerializationContext.SerializationPair.fromSerializer(new StringRedisSerializer()))
                .serializeValuesWith(RedisSerializationContext.SerializationPair.fromSerializer(jsonSerializer()));
        return RedisCacheManager.builder(connectionFactory).cacheDefaults(config).build();
    }
}
