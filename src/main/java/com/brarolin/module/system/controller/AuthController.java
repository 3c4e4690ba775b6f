/*
 * REST endpoints under /api/auth that delegate to AuthService and wrap results in Result; only
 * login is open in SecurityConfig, so logout and info need a valid Bearer token.
 */
package com.brarolin.module.system.controller;

import com.brarolin.common.result.Result;
import com.brarolin.module.system.dto.LoginDTO;
import com.brarolin.module.system.service.AuthService;
import com.brarolin.module.system.vo.LoginVO;
import com.brarolin.module.system.vo.UserInfoVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录认证控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
@Tag(name = "登录认证", description = "登录、登出和当前用户信息")
public class AuthController {

    private final AuthService authService;

    @PostMapping("/login")
    @Operation(summary = "用户登录", description = "用户名密码登录，返回JWT令牌")
    public Result<LoginVO> login(@Valid @RequestBody LoginDTO dto) {
        // Only the username is logged, not the password.
        log.info("用户登录,用户名:{}", dto.getUsername());
        return Result.success(authService.login(dto), "登录成功");
    }

    @PostMapping("/logout")
    @Operation(summary = "用户登出")
    public Result<Void> logout() {
        authService.logout();
        // The String overload of Result.success puts the text in message and leaves data null.
        return Result.success("登出成功");
    }

    @GetMapping("/info")
    @Operation(summary = "当前用户信息")
    public Result<UserInfoVO> info() {
        return Result.success(authService.getCurrentUserInfo());
    }
}
